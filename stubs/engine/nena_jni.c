/*
 * Stand-in for libnena_jni, the native pinball engine (physics, rendering, sound), which is not
 * part of this project. It implements every native method of PinballLib and NativeLib: createGame
 * reads the game data and returns a PinballLib for a new instance, and every call it gets is
 * logged through android.util.Log under the tag "nena_jni", so that it can be seen what the
 * engine was sent. It never calls the game callback on its own.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

struct instance {
    jobject callback;
};

static void logf_(JNIEnv *env, const char *fmt, ...) {
    char buf[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "nena_jni");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf; returns buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t len) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, len, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

JNIEXPORT jobject JNICALL Java_se_valranor_pinball_common_PinballLib_createGame(JNIEnv *env, jclass cls,
        jstring version, jobject audioSystem, jobject callback, jstring scene, jstring gameType,
        jobject assetManager, jobject fdObj, jlong offset, jlong size, jstring filename) {
    char v[64], s[64], t[64], f[256], head[64] = "";
    jclass fdClass = (*env)->GetObjectClass(env, fdObj);
    int fd = (*env)->GetIntField(env, fdObj, (*env)->GetFieldID(env, fdClass, "fd", "I"));
    unsigned char *data = malloc(size > 0 ? size : 1);
    ssize_t got = pread(fd, data, size, offset);
    for (ssize_t k = 0; k < got && k < 8; k++)
        sprintf(head + 3 * k, "%02x ", data[k]);
    free(data);
    logf_(env, "createGame %s %s %s %s size=%lld read=%lld data=%s", str(env, version, v, sizeof v),
          str(env, scene, s, sizeof s), str(env, gameType, t, sizeof t), str(env, filename, f, sizeof f),
          (long long) size, (long long) got, head);

    struct instance *in = calloc(1, sizeof *in);
    in->callback = (*env)->NewGlobalRef(env, callback);
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, ctor, (jlong) (intptr_t) in);
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_logMsg(JNIEnv *env, jclass cls, jstring msg) {
    char m[1024];
    logf_(env, "logMsg %s", str(env, msg, m, sizeof m));
}

/* Logs "name key v1 v2 ..." with each value printed by the given format. */
#define WRITE_MESSAGE(name, jtype, arrayType, Get, Release, fmt, cast)                                  \
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_##name(JNIEnv *env, jobject obj,        \
        jlong ptr, jstring key, arrayType values) {                                                    \
    char k[256], line[3072];                                                                           \
    size_t used = 0;                                                                                   \
    jsize n = (*env)->GetArrayLength(env, values);                                                     \
    jtype *v = (*env)->Get(env, values, NULL);                                                         \
    line[0] = 0;                                                                                       \
    for (jsize i = 0; i < n && used < sizeof line - 32; i++)                                           \
        used += snprintf(line + used, sizeof line - used, " " fmt, cast v[i]);                         \
    (*env)->Release(env, values, v, JNI_ABORT);                                                        \
    logf_(env, #name " %s%s", str(env, key, k, sizeof k), line);                                       \
}

WRITE_MESSAGE(writeMessageInts, jint, jintArray, GetIntArrayElements, ReleaseIntArrayElements, "%d", (int))
WRITE_MESSAGE(writeMessageLongs, jlong, jlongArray, GetLongArrayElements, ReleaseLongArrayElements, "%lld", (long long))
WRITE_MESSAGE(writeMessageFloats, jfloat, jfloatArray, GetFloatArrayElements, ReleaseFloatArrayElements, "%g", (double))

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_observeMessage(JNIEnv *env, jobject obj,
        jlong ptr, jstring key) {
    char k[256];
    logf_(env, "observeMessage %s", str(env, key, k, sizeof k));
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_updateOrientationTarget(JNIEnv *env,
        jobject obj, jlong ptr, jfloat angle) {
    logf_(env, "updateOrientationTarget %g", angle);
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_updateOrientationVector(JNIEnv *env,
        jobject obj, jlong ptr, jfloat x, jfloat y, jfloat z) {
    logf_(env, "updateOrientationVector %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_nudge(JNIEnv *env, jobject obj, jlong ptr,
        jfloat x, jfloat y) {
    logf_(env, "nudge %g %g", x, y);
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_suspend(JNIEnv *env, jobject obj, jlong ptr) {
    logf_(env, "suspend");
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_resume(JNIEnv *env, jobject obj, jlong ptr) {
    logf_(env, "resume");
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_simulate(JNIEnv *env, jobject obj, jlong ptr,
        jfloat seconds) {
    logf_(env, "simulate %g", seconds);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_releaseInternals(JNIEnv *env, jobject obj, jlong ptr) {
    struct instance *in = (struct instance *) (intptr_t) ptr;
    (*env)->DeleteGlobalRef(env, in->callback);
    free(in);
    logf_(env, "releaseInternals");
}
