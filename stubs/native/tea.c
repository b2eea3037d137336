/*
 * Stand-in for the native library "tea" (pl.brarevo.tachoscan.tachyon.LibTea): the TEA block
 * cipher, built for JNI by the Maven build. encrypt takes the message as 32-bit words held in
 * longs, two words a block, and the key words from the int it gets.
 */
#include <jni.h>
#include <stdint.h>

static void tea_encrypt(uint32_t *v, const uint32_t *k) {
    uint32_t v0 = v[0], v1 = v[1], sum = 0;
    const uint32_t delta = 0x9E3779B9u;
    for (int i = 0; i < 32; i++) {
        sum += delta;
        v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >> 5) + k[1]);
        v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >> 5) + k[3]);
    }
    v[0] = v0;
    v[1] = v1;
}

JNIEXPORT jlongArray JNICALL
Java_pl_brarevo_tachoscan_tachyon_LibTea_encrypt(JNIEnv *env, jobject self, jlongArray message, jint key) {
    jsize length = (*env)->GetArrayLength(env, message);
    jlong *words = (*env)->GetLongArrayElements(env, message, NULL);
    const uint32_t k[4] = {(uint32_t) key, (uint32_t) key, (uint32_t) key, (uint32_t) key};
    jlongArray result = (*env)->NewLongArray(env, length);
    for (jsize i = 0; i + 1 < length; i += 2) {
        uint32_t block[2] = {(uint32_t) words[i], (uint32_t) words[i + 1]};
        tea_encrypt(block, k);
        jlong out[2] = {(jlong) block[0], (jlong) block[1]};
        (*env)->SetLongArrayRegion(env, result, i, 2, out);
    }
    (*env)->ReleaseLongArrayElements(env, message, words, JNI_ABORT);
    return result;
}
