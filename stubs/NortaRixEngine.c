/*
 * Stand-in for the maker's native engine libNortaRixEngine, which can't be had here. It implements
 * only the natives of com.nortarix.runservice.engine.NortaRixEngine that the SDK calls: it keeps the
 * values it is given and reports the tracker's status. Its licence verdict always refuses.
 * The authentication URI starts with the Java system property nortarix.server; unset, it is
 * relative, so the SDK's base URL applies.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_nortarix_runservice_engine_NortaRixEngine_##name

static int initialised;
static char user_id[256];
static char cache_path[1024];
static long long session_id, lap_distance;
static int auto_pause, denoise_mode, environment, debug_mode;

/* Copies a Java string into out; null gives an empty string. */
static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = '\0';
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Appends the percent-encoded Java string to out (size bytes in all), leaving room for a short literal. */
static void append_encoded(JNIEnv *env, jstring s, char *out, size_t size)
{
    static const char hex[] = "0123456789ABCDEF";
    char value[512];
    size_t n = strlen(out);
    copy_string(env, s, value, sizeof value);
    for (const unsigned char *p = (const unsigned char *) value; *p && n + 16 < size; p++) {
        if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9')
                || strchr("-._~", *p)) {
            out[n++] = (char) *p;
        } else {
            out[n++] = '%';
            out[n++] = hex[*p >> 4];
            out[n++] = hex[*p & 15];
        }
    }
    out[n] = '\0';
}

JNIEXPORT jint JNICALL FN(maraInitRunnerTracker)(JNIEnv *env, jobject self, jstring userId,
        jlong sessionId, jlong lapDistance, jstring cachePath)
{
    copy_string(env, userId, user_id, sizeof user_id);
    copy_string(env, cachePath, cache_path, sizeof cache_path);
    session_id = sessionId;
    lap_distance = lapDistance;
    initialised = 1;
    return 0;
}

/* -1 before any init, 0 (initialised, not running) after one. */
JNIEXPORT jint JNICALL FN(maraGetTrackerStatus)(JNIEnv *env, jobject self)
{
    return initialised ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(maraSetAutoPause)(JNIEnv *env, jobject self, jint enable)
{
    auto_pause = enable;
    return 0;
}

JNIEXPORT jint JNICALL FN(maraSetDenoiseMode)(JNIEnv *env, jobject self, jint mode)
{
    denoise_mode = mode;
    return 0;
}

JNIEXPORT jint JNICALL FN(maraSetEnvironment)(JNIEnv *env, jobject self, jint value)
{
    environment = value;
    return 0;
}

JNIEXPORT jint JNICALL FN(maraSetDebugMode)(JNIEnv *env, jobject self, jint on)
{
    debug_mode = on;
    return 0;
}

/* <nortarix.server>/authentication?bundle=..&key=..&user=.., called with (package, key, user). */
JNIEXPORT jstring JNICALL FN(maraGetAuthenticationURI)(JNIEnv *env, jobject self, jstring bundle,
        jstring key, jstring user)
{
    char uri[2048];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system, get_property,
            (*env)->NewStringUTF(env, "nortarix.server"));
    copy_string(env, server, uri, 1024);
    strcat(uri, "/authentication?bundle=");
    append_encoded(env, bundle, uri, sizeof uri);
    strcat(uri, "&key=");
    append_encoded(env, key, uri, sizeof uri);
    strcat(uri, "&user=");
    append_encoded(env, user, uri, sizeof uri);
    return (*env)->NewStringUTF(env, uri);
}

/* The licence verdict: 1 (online, not passed) with a server result, 3 (offline, not passed) without. */
JNIEXPORT jint JNICALL FN(maraGetAuthenticationResult)(JNIEnv *env, jobject self, jstring serverResult,
        jstring cachePath)
{
    return serverResult != NULL ? 1 : 3;
}
