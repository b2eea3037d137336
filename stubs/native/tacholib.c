/*
 * Stand-in for the native tachograph download engine "tacholib" (pl.brarevo.tacholib.Tacholib),
 * built for JNI by the Maven build. The engine can't be had here; this one drives the Java
 * callbacks as the engine does, over a plain protocol that the adapter stand-in
 * (stubs/host/stubs/TachoAdapterDevice.java) speaks:
 *
 *   request (TxCallback): "READ <mask> <from> <to> <rate>\n", the values TachoRead gets: the
 *     requested sections as bits (1 overview, 2 activities, 4 events and faults, 8 detailed
 *     speed, 16 technical data, 32 card), the date range in seconds and the baud rate;
 *   answer (RxCallback): records of a type byte, a big-endian 16-bit length and the data:
 *     'V' VIN, 'R' registration, 'C' card number, 'N' holder surname, 'F' holder first name,
 *     'X' no card in the vehicle unit, 'S' a section (its bit, then its bytes), 'E' the end.
 *
 * TachoRead reports the start, each section and the end through ProgressCallback (status 1, 3,
 * 5), sets the serial line up through InitSerialCallback, hands the vehicle's and card's data to
 * AdditionalDataCallback, writes log lines (LogCallback 1) and statistics lines (LogCallback 2),
 * and ends with ReadResultCallback: the sections and status 0, 8 when the vehicle unit has no
 * card, 2 when the adapter does not answer. Init and OnTimer have nothing to do here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ANSWER_TIMEOUT_MS 3000
#define MAX_SECTIONS 64

typedef struct {
    JNIEnv *env;
    jobject lib;
    jclass type;
} Engine;

static void log_line(Engine *e, const char *line, int view) {
    JNIEnv *env = e->env;
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, e->lib, (*env)->GetMethodID(env, e->type, "LogCallback", "(Ljava/lang/String;I)V"),
                           text, (jint) view);
    (*env)->DeleteLocalRef(env, text);
}

static void progress(Engine *e, long downloaded, long section, long length, long rate, long status) {
    JNIEnv *env = e->env;
    (*env)->CallVoidMethod(env, e->lib, (*env)->GetMethodID(env, e->type, "ProgressCallback", "(JJJJJJ)V"),
                           (jlong) downloaded, (jlong) section, (jlong) length, (jlong) 0, (jlong) rate,
                           (jlong) status);
}

static void transmit(Engine *e, const char *request) {
    JNIEnv *env = e->env;
    jsize length = (jsize) strlen(request);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) request);
    (*env)->CallVoidMethod(env, e->lib, (*env)->GetMethodID(env, e->type, "TxCallback", "([B)V"), bytes);
    (*env)->DeleteLocalRef(env, bytes);
}

/* Reads exactly length bytes; 0 when the adapter stops answering. */
static int receive(Engine *e, unsigned char *buffer, int length) {
    JNIEnv *env = e->env;
    jmethodID rx = (*env)->GetMethodID(env, e->type, "RxCallback", "(SJ)[B");
    int got = 0;
    while (got < length) {
        int want = length - got > 4096 ? 4096 : length - got;
        jbyteArray part = (jbyteArray) (*env)->CallObjectMethod(env, e->lib, rx, (jshort) want,
                                                                (jlong) ANSWER_TIMEOUT_MS);
        if ((*env)->ExceptionCheck(env) || part == NULL) {
            (*env)->ExceptionClear(env);
            return 0;
        }
        jsize n = (*env)->GetArrayLength(env, part);
        if (n > 0) {
            (*env)->GetByteArrayRegion(env, part, 0, n, (jbyte *) buffer + got);
        }
        (*env)->DeleteLocalRef(env, part);
        if (n <= 0) {
            return 0;
        }
        got += n;
    }
    return 1;
}

static jstring text(JNIEnv *env, const char *value) {
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT void JNICALL Java_pl_brarevo_tacholib_Tacholib_Init(JNIEnv *env, jobject lib) {
}

JNIEXPORT void JNICALL Java_pl_brarevo_tacholib_Tacholib_OnTimer(JNIEnv *env, jobject lib, jlong millis) {
}

JNIEXPORT jint JNICALL Java_pl_brarevo_tacholib_Tacholib_TachoRead(JNIEnv *env, jobject lib, jlong mask,
                                                                    jlong from, jlong to, jlong vin, jlong rate) {
    Engine e = {env, lib, (*env)->GetObjectClass(env, lib)};
    char line[256];
    char vinText[64] = "", registration[64] = "", card[64] = "", surname[64] = "", firstName[64] = "";
    unsigned char *sections[MAX_SECTIONS];
    int sectionLengths[MAX_SECTIONS], sectionNumbers[MAX_SECTIONS];
    int count = 0, status = 2, hasCard = 1;
    long total = 0;

    progress(&e, 0, 0, 0, (long) rate, 1);
    (*env)->CallVoidMethod(env, lib, (*env)->GetMethodID(env, e.type, "InitSerialCallback", "(J)V"), rate);
    snprintf(line, sizeof line, "READ %lld %lld %lld %lld\n", (long long) mask, (long long) from, (long long) to,
             (long long) rate);
    log_line(&e, line, 1);
    transmit(&e, line);

    for (;;) {
        unsigned char head[3];
        if (!receive(&e, head, 3)) {
            log_line(&e, "no answer from the vehicle unit", 1);
            break;
        }
        int length = head[1] << 8 | head[2];
        unsigned char *data = malloc(length + 1);
        if (length > 0 && !receive(&e, data, length)) {
            log_line(&e, "answer cut short", 1);
            free(data);
            break;
        }
        data[length] = 0;
        char *field = head[0] == 'V' ? vinText : head[0] == 'R' ? registration : head[0] == 'C' ? card
                    : head[0] == 'N' ? surname : head[0] == 'F' ? firstName : NULL;
        if (field != NULL) {
            snprintf(field, 64, "%s", (char *) data);
        } else if (head[0] == 'X') {
            hasCard = 0;
        } else if (head[0] == 'S' && length > 0 && count < MAX_SECTIONS) {
            sectionNumbers[count] = data[0];
            sectionLengths[count] = length - 1;
            sections[count] = data;
            data = NULL;
            count++;
            total += length - 1;
            snprintf(line, sizeof line, "section %d: %d bytes", sectionNumbers[count - 1], length - 1);
            log_line(&e, line, 1);
            progress(&e, count, sectionNumbers[count - 1], length - 1, (long) rate, 3);
        } else if (head[0] == 'E') {
            status = 0;
            free(data);
            break;
        }
        free(data);
    }

    if (status == 0) {
        jclass additionalType = (*env)->FindClass(env, "pl/brarevo/tacholib/TachoAdditionalData");
        jobject additional = (*env)->NewObject(env, additionalType, (*env)->GetMethodID(env, additionalType, "<init>",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V"),
                text(env, vinText), text(env, registration), text(env, card), text(env, surname),
                text(env, firstName), (jlong) 0);
        (*env)->CallVoidMethod(env, lib, (*env)->GetMethodID(env, e.type, "AdditionalDataCallback",
                "(Lpl/brarevo/tacholib/TachoAdditionalData;)V"), additional);
        if (!hasCard) {
            log_line(&e, "no card in the vehicle unit", 1);
            status = 8;
        } else {
            progress(&e, count, 0, total, (long) rate, 5);
            snprintf(line, sizeof line, "<Statistics vin=\"%s\" registration=\"%s\" rate=\"%lld\">\n", vinText,
                     registration, (long long) rate);
            log_line(&e, line, 2);
            for (int i = 0; i < count; i++) {
                snprintf(line, sizeof line, "  <Section number=\"%d\" bytes=\"%d\"/>\n", sectionNumbers[i],
                         sectionLengths[i]);
                log_line(&e, line, 2);
            }
            log_line(&e, "</Statistics>\n", 2);
        }
    }

    jclass infoType = (*env)->FindClass(env, "pl/brarevo/tacholib/TachoSectionInfo");
    jmethodID infoInit = (*env)->GetMethodID(env, infoType, "<init>", "(JJJ[B)V");
    jobjectArray infos = (*env)->NewObjectArray(env, status == 0 ? count : 0, infoType, NULL);
    for (int i = 0; i < count; i++) {
        if (status == 0) {
            jbyteArray bytes = (*env)->NewByteArray(env, sectionLengths[i]);
            (*env)->SetByteArrayRegion(env, bytes, 0, sectionLengths[i], (const jbyte *) sections[i] + 1);
            jobject info = (*env)->NewObject(env, infoType, infoInit, (jlong) sectionNumbers[i],
                                             (jlong) sectionLengths[i], (jlong) sectionLengths[i], bytes);
            (*env)->SetObjectArrayElement(env, infos, i, info);
        }
        free(sections[i]);
    }
    jclass resultType = (*env)->FindClass(env, "pl/brarevo/tacholib/TachoSectionReadResult");
    jobject result = (*env)->NewObject(env, resultType,
            (*env)->GetMethodID(env, resultType, "<init>", "(B[Lpl/brarevo/tacholib/TachoSectionInfo;B)V"),
            (jbyte) (status == 0 ? count : 0), infos, (jbyte) status);
    (*env)->CallVoidMethod(env, lib, (*env)->GetMethodID(env, e.type, "ReadResultCallback",
            "(Lpl/brarevo/tacholib/TachoSectionReadResult;)V"), result);
    return status;
}
