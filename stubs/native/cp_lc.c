/* Stand-in for the licence check library "cp_lc", which can't be had here. It holds no key and
   verifies nothing: every check is refused. Like the real one it reports through the verifier's
   postNativeResponse(status, result, message) and returns the outcome. tools/android-build.groovy
   builds it as target/native/libcp_lc.so. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_renlalio_trident_app_security_LicenseVerifier_cpLicenseCheck(JNIEnv *env, jobject verifier, jstring key) {
    jclass cls = (*env)->GetObjectClass(env, verifier);
    jmethodID post = (*env)->GetMethodID(env, cls, "postNativeResponse", "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, verifier, post, 0, 1, (*env)->NewStringUTF(env, "licence not verified: no licence service here"));
    return JNI_FALSE;
}
