/*
 * Stand-in for the support libraries the native engines load first ("crystax", "gnustl_shared",
 * "cryptopp"): built for JNI by the Maven build under each of those names, they load and do
 * nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
