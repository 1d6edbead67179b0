/*
 * Stand-in for the phone's native media library (mediaenchx64): speex preprocessing over
 * Debian's libspeexdsp, and record and play devices that are raw 16-bit little-endian PCM files
 * named by the device name (the stand-in for the sound card).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#define FN(name) Java_quarivia_Mediaench_##name
#define DEVICES 8
#define VERSION 2

typedef struct {
    char name[1024];
    FILE *file;
} Device;

static Device rec[DEVICES], play[DEVICES];
static SpeexPreprocessState *speex[DEVICES];
static int speexFrame[DEVICES];

static int valid(int id) { return id >= 0 && id < DEVICES; }

JNIEXPORT jint JNICALL FN(GInit)(JNIEnv *env, jclass c, jint id, jint verbosity) { return 0; }

JNIEXPORT jint JNICALL FN(GetVersion)(JNIEnv *env, jclass c, jint id) { return VERSION; }

JNIEXPORT jint JNICALL FN(GAudioCheckVolume)(JNIEnv *env, jclass c, jint id) { return 0; }

static void closeDevice(Device *d) {
    if (d->file != NULL) fclose(d->file);
    d->file = NULL;
}

JNIEXPORT jint JNICALL FN(GMizuSpeexDestroy)(JNIEnv *env, jclass c, jint id) {
    if (!valid(id) || speex[id] == NULL) return -1;
    speex_preprocess_state_destroy(speex[id]);
    speex[id] = NULL;
    return 0;
}

JNIEXPORT jint JNICALL FN(GDestroy)(JNIEnv *env, jclass c, jint id) {
    for (int i = 0; i < DEVICES; i++) {
        closeDevice(&rec[i]);
        closeDevice(&play[i]);
        FN(GMizuSpeexDestroy)(env, c, i);
    }
    return 0;
}

/* Noise suppression and AGC at the given level for 20 ms frames at the sampling rate. */
JNIEXPORT jint JNICALL FN(GMizuSpeexInit)(JNIEnv *env, jclass c, jint id, jint mode, jint rate, jint quality,
                                          jint codec, jint enabled, jfloat level, jint lastCall, jint option) {
    if (!valid(id)) return -1;
    FN(GMizuSpeexDestroy)(env, c, id);
    speexFrame[id] = rate / 50;
    speex[id] = speex_preprocess_state_init(speexFrame[id], rate);
    int on = enabled ? 1 : 0;
    float agcLevel = level;
    speex_preprocess_ctl(speex[id], SPEEX_PREPROCESS_SET_DENOISE, &on);
    speex_preprocess_ctl(speex[id], SPEEX_PREPROCESS_SET_AGC, &on);
    if (agcLevel > 0) speex_preprocess_ctl(speex[id], SPEEX_PREPROCESS_SET_AGC_LEVEL, &agcLevel);
    return 0;
}

/* Copies the input to the output and preprocesses it frame by frame; gives the bytes done. */
JNIEXPORT jint JNICALL FN(GMizuSpeexProcess)(JNIEnv *env, jclass c, jint id, jbyteArray in, jint inLen,
                                             jbyteArray out, jint outLen) {
    if (!valid(id) || speex[id] == NULL) return -1;
    int n = inLen < outLen ? inLen : outLen;
    jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
    (*env)->GetByteArrayRegion(env, in, 0, n, data);
    int step = speexFrame[id] * 2;
    for (int i = 0; i + step <= n; i += step) speex_preprocess_run(speex[id], (spx_int16_t *) (data + i));
    (*env)->ReleaseByteArrayElements(env, out, data, 0);
    return n;
}

static int initDevice(JNIEnv *env, Device *devices, jint id, jbyteArray name, jint length, int mustExist) {
    if (!valid(id) || length >= (int) sizeof devices[id].name) return -1;
    closeDevice(&devices[id]);
    (*env)->GetByteArrayRegion(env, name, 0, length, (jbyte *) devices[id].name);
    devices[id].name[length] = 0;
    if (!mustExist) return 0;
    FILE *f = fopen(devices[id].name, "rb");
    if (f == NULL) return -2;
    fclose(f);
    return 0;
}

static int openDevice(Device *devices, jint id, const char *mode) {
    if (!valid(id) || devices[id].name[0] == 0) return -1;
    closeDevice(&devices[id]);
    devices[id].file = fopen(devices[id].name, mode);
    return devices[id].file != NULL ? 0 : -2;
}

JNIEXPORT jint JNICALL FN(GAudioRecInit)(JNIEnv *env, jclass c, jint id, jbyteArray name, jint length, jint rate, jint channels) {
    return initDevice(env, rec, id, name, length, 1);
}

JNIEXPORT jint JNICALL FN(GAudioRecOpen)(JNIEnv *env, jclass c, jint id) { return openDevice(rec, id, "rb"); }

JNIEXPORT jint JNICALL FN(GAudioRecClose)(JNIEnv *env, jclass c, jint id) {
    if (!valid(id)) return -1;
    closeDevice(&rec[id]);
    return 0;
}

/* Reads up to length bytes of recorded audio from offset; 0 once the recording has ended. */
JNIEXPORT jint JNICALL FN(GAudioRecRead)(JNIEnv *env, jclass c, jint id, jbyteArray buffer, jint offset, jint length) {
    if (!valid(id) || rec[id].file == NULL) return -1;
    if (offset + length > (*env)->GetArrayLength(env, buffer)) length = (*env)->GetArrayLength(env, buffer) - offset;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = (int) fread(data + offset, 1, length, rec[id].file);
    (*env)->ReleaseByteArrayElements(env, buffer, data, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(GAudioPlayInit)(JNIEnv *env, jclass c, jint id, jbyteArray name, jint length, jint rate, jint channels) {
    return initDevice(env, play, id, name, length, 0);
}

JNIEXPORT jint JNICALL FN(GAudioPlayOpen)(JNIEnv *env, jclass c, jint id) { return openDevice(play, id, "wb"); }

JNIEXPORT jint JNICALL FN(GAudioPlayClose)(JNIEnv *env, jclass c, jint id) {
    if (!valid(id)) return -1;
    closeDevice(&play[id]);
    return 0;
}

JNIEXPORT jint JNICALL FN(GAudioPlayWrite)(JNIEnv *env, jclass c, jint id, jbyteArray buffer, jint length) {
    if (!valid(id) || play[id].file == NULL) return -1;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = (int) fwrite(data, 1, length, play[id].file);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    fflush(play[id].file);
    return n;
}

/* Bytes waiting to be played: the file takes them at once. */
JNIEXPORT jint JNICALL FN(GAudioPlayGetQueue)(JNIEnv *env, jclass c, jint id) { return valid(id) && play[id].file != NULL ? 0 : -1; }
