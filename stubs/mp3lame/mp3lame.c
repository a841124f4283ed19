/*
 * Stand-in for the app's native "mp3lame" library, which is not in the tree: the JNI methods that
 * com.velrono.garage.android.lame.Encoder declares, handing the work to the system's libmp3lame
 * (Debian's libmp3lame-dev). Build: gcc -shared -fPIC -I$JAVA_HOME/include
 * -I$JAVA_HOME/include/linux mp3lame.c -lmp3lame -o libmp3lame.so
 */
#include <jni.h>
#include <lame/lame.h>

/* Encoder keeps an int handle, so the native encoders live in a table indexed by it. */
#define MAX_ENCODERS 16
static lame_global_flags *encoders[MAX_ENCODERS];

static lame_global_flags *lookup(jint handle) {
    return (handle >= 0 && handle < MAX_ENCODERS) ? encoders[handle] : NULL;
}

static void set_tag(JNIEnv *env, lame_global_flags *gf, jstring value,
                    void (*setter)(lame_global_flags *, const char *)) {
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            setter(gf, chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
    }
}

/* Returns the handle, or -1 when no slot is free or LAME refuses the settings. */
JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_init(
        JNIEnv *env, jclass cls, jint inSamplerate, jint outChannel, jint outSamplerate,
        jint outBitrate, jint quality, jstring title, jstring artist, jstring album,
        jstring year, jstring comment) {
    int handle;
    for (handle = 0; handle < MAX_ENCODERS && encoders[handle] != NULL; handle++) {
    }
    if (handle == MAX_ENCODERS) {
        return -1;
    }
    lame_global_flags *gf = lame_init();
    if (gf == NULL) {
        return -1;
    }
    lame_set_in_samplerate(gf, inSamplerate);
    lame_set_num_channels(gf, outChannel);
    lame_set_mode(gf, outChannel == 1 ? MONO : JOINT_STEREO);
    lame_set_out_samplerate(gf, outSamplerate);
    lame_set_brate(gf, outBitrate);
    lame_set_quality(gf, quality);
    id3tag_init(gf);
    set_tag(env, gf, title, id3tag_set_title);
    set_tag(env, gf, artist, id3tag_set_artist);
    set_tag(env, gf, album, id3tag_set_album);
    set_tag(env, gf, year, id3tag_set_year);
    set_tag(env, gf, comment, id3tag_set_comment);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return -1;
    }
    encoders[handle] = gf;
    return handle;
}

/* Returns the number of MP3 bytes written to mp3buf, or a negative LAME error. */
JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_encode(
        JNIEnv *env, jclass cls, jint handle, jshortArray bufferL, jshortArray bufferR,
        jint samples, jbyteArray mp3buf) {
    lame_global_flags *gf = lookup(handle);
    if (gf == NULL) {
        return -1;
    }
    jshort *left = (*env)->GetShortArrayElements(env, bufferL, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, bufferR, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    int result = lame_encode_buffer(gf, left, right, samples, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    (*env)->ReleaseShortArrayElements(env, bufferR, right, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferL, left, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_com_velrono_garage_android_lame_Encoder_flush(
        JNIEnv *env, jclass cls, jint handle, jbyteArray mp3buf) {
    lame_global_flags *gf = lookup(handle);
    if (gf == NULL) {
        return -1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    int result = lame_encode_flush(gf, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_com_velrono_garage_android_lame_Encoder_close(
        JNIEnv *env, jclass cls, jint handle) {
    lame_global_flags *gf = lookup(handle);
    if (gf != NULL) {
        lame_close(gf);
        encoders[handle] = NULL;
    }
}
