/* Stand-in for the native library "scp", which can't be had here: it holds nothing, so loading it
   succeeds and nothing is decoded. tools/android-build.groovy builds it as target/native/libscp.so. */
