/* Stand-in for the native library "ybwzfcmrim", which can't be had here. The real one holds the
   receivers' hidden parts; this one holds only their class initialisers, which set nothing (the
   receivers' other members have their bodies in Kotlin). tools/android-build.groovy builds it as
   target/native/libybwzfcmrim.so. */
#include <jni.h>

#define COI(cls) JNIEXPORT void JNICALL Java_com_renlalio_trident_app_services_##cls##__00024ybwzfcmrim_00024COI(JNIEnv *env, jclass c) {}

COI(notificationReceivers_BrazeConfigReceiver)
COI(notificationReceivers_CheckAgreementsReceiver)
COI(clock_BleConnectRetryReceiver)
