/*
 * Stand-in for the phone's native Opus codec library (opx64): the native methods of
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus over Debian's libopus.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define ENC(h) ((OpusEncoder *) (intptr_t) (h))
#define DEC(h) ((OpusDecoder *) (intptr_t) (h))

JNIEXPORT jint JNICALL FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels) {
    return opus_encoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(encoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels) {
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

JNIEXPORT void JNICALL FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_encoder_destroy(ENC(h));
}

#define SETTER(name, request) \
    JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jclass c, jlong h, jint v) { \
        return opus_encoder_ctl(ENC(h), request(v)); }
#define GETTER(name, request) \
    JNIEXPORT jint JNICALL FN(name)(JNIEnv *env, jclass c, jlong h) { \
        opus_int32 v = 0; return opus_encoder_ctl(ENC(h), request(&v)) == OPUS_OK ? v : -1; }

SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
GETTER(encoder_1get_1bitrate, OPUS_GET_BITRATE)
SETTER(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
GETTER(encoder_1get_1bandwidth, OPUS_GET_BANDWIDTH)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
GETTER(encoder_1get_1vbr, OPUS_GET_VBR)
SETTER(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GETTER(encoder_1get_1vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1force_1channels, OPUS_SET_FORCE_CHANNELS)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)
GETTER(encoder_1get_1dtx, OPUS_GET_DTX)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SETTER(encoder_1set_1max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

/* Encodes frameCount 16-bit samples of pcm from byte offset into at most maxBytes bytes. */
JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jclass c, jlong h, jbyteArray pcm, jint offset,
                                  jint frameCount, jbyteArray out, jint maxBytes) {
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    jbyte *packet = (*env)->GetByteArrayElements(env, out, NULL);
    if (maxBytes > (*env)->GetArrayLength(env, out)) maxBytes = (*env)->GetArrayLength(env, out);
    int n = opus_encode(ENC(h), (const opus_int16 *) (in + offset), frameCount, (unsigned char *) packet, maxBytes);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, packet, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels) {
    return opus_decoder_get_size(channels);
}

JNIEXPORT jlong JNICALL FN(decoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels) {
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(rate, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT void JNICALL FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong h) {
    opus_decoder_destroy(DEC(h));
}

/* Decodes length bytes of packet from offset into pcm, at most frameSize samples; gives samples. */
JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jclass c, jlong h, jbyteArray packet, jint offset,
                                  jint length, jbyteArray pcm, jint frameSize, jint fec) {
    int room = (*env)->GetArrayLength(env, pcm) / 2;
    if (frameSize > room) frameSize = room;
    jbyte *in = (*env)->GetByteArrayElements(env, packet, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
    int n = opus_decode(DEC(h), (const unsigned char *) (in + offset), length, (opus_int16 *) out, frameSize, fec);
    (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return n;
}

#define PACKET_CALL(body) \
    jbyte *in = (*env)->GetByteArrayElements(env, packet, NULL); \
    int n = body; \
    (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT); \
    return n;

JNIEXPORT jint JNICALL FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray packet, jint offset) {
    PACKET_CALL(opus_packet_get_bandwidth((const unsigned char *) in + offset))
}

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray packet, jint offset) {
    PACKET_CALL(opus_packet_get_nb_channels((const unsigned char *) in + offset))
}

JNIEXPORT jint JNICALL FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray packet, jint offset, jint length) {
    PACKET_CALL(opus_packet_get_nb_frames((const unsigned char *) in + offset, length))
}

JNIEXPORT jint JNICALL FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong h, jbyteArray packet, jint offset, jint length) {
    PACKET_CALL(opus_decoder_get_nb_samples(DEC(h), (const unsigned char *) in + offset, length))
}
