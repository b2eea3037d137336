/*
 * Stand-in for the native driver-analysis engine "analiza" (pl.brarevo.tachoscan.tachyon
 * .TachyonLib), built for JNI by the Maven build. The engine can't be had here, so it refuses the
 * authorization challenge: answer gives no words, TachyonLib.executeIfAuthorized then skips the
 * analysis, and a card read completes without a summary.
 */
#include <jni.h>

JNIEXPORT jlongArray JNICALL
Java_pl_brarevo_tachoscan_tachyon_TachyonLib_answer(JNIEnv *env, jobject self, jlongArray challenge) {
    return (*env)->NewLongArray(env, 0);
}
