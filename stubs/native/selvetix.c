/* Stand-in for the phone's streaming and rendering engine (libselvetix), built by the Maven build
 * for the tests: it opens the RTSP connection as a plain TCP connection, keeps the playback status
 * and progress, and serves 20 ms of silence as audio. It decodes and draws nothing. */
#include <jni.h>
#include <netdb.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_selvetix_android_jni_NativeCalls_##name
#define AUDIO_BYTES 320 /* 20 ms of 8 kHz 16-bit mono */

static volatile int playbackStatus = 0;
static volatile float playProgress = 0.0f, downloadProgress = 0.0f;
static volatile int liveAudioOpen = 0, playbackAudioOpen = 0;
static long long liveAudioDue = 0, playbackAudioDue = 0;

static long long nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Opens and closes a TCP connection to the host and port of an rtsp:// URL (554 when none). */
static int connectTo(JNIEnv *env, jstring jurl) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    char host[256] = "", port[16] = "554";
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    const char *end = p + strcspn(p, "/");
    const char *at = memchr(p, '@', end - p);
    if (at) p = at + 1;
    const char *colon = memchr(p, ':', end - p);
    size_t hostLen = (colon ? colon : end) - p;
    if (hostLen >= sizeof host) hostLen = sizeof host - 1;
    memcpy(host, p, hostLen);
    host[hostLen] = 0;
    if (colon && end - colon - 1 < (long) sizeof port) {
        memcpy(port, colon + 1, end - colon - 1);
        port[end - colon - 1] = 0;
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);

    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -998;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    int ok = fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) == 0;
    if (fd >= 0) close(fd);
    freeaddrinfo(res);
    return ok ? 0 : -998;
}

/* Returns a buffer of silence once every 20 ms while the stream is open, and null otherwise. */
static jbyteArray nextAudio(JNIEnv *env, volatile int *open, long long *due) {
    long long now = nowMillis();
    if (!*open || now < *due) return NULL;
    *due = (*due + 20 > now) ? *due + 20 : now + 20;
    jbyteArray buffer = (*env)->NewByteArray(env, AUDIO_BYTES); /* zero-filled */
    return buffer;
}

NATIVE(jint, connection)(JNIEnv *env, jclass c, jint position, jstring url, jstring id, jstring pw) {
    return connectTo(env, url);
}

NATIVE(jint, connectionPlayback)(JNIEnv *env, jclass c, jint position, jstring url, jstring id, jstring pw) {
    playProgress = 0.0f;
    downloadProgress = 0.0f;
    int result = connectTo(env, url);
    if (result == 0) downloadProgress = 1.0f;
    return result;
}

NATIVE(jint, playbackStart)(JNIEnv *env, jclass c, jint position) { playbackStatus = 1; return 0; }
NATIVE(jint, playbackStop)(JNIEnv *env, jclass c) { playbackStatus = 0; return 0; }
NATIVE(void, playbackAction)(JNIEnv *env, jclass c, jint status) { playbackStatus = status; }
NATIVE(jint, getPlaybackStaus)(JNIEnv *env, jclass c) { return playbackStatus; }
NATIVE(void, setPlaybackPlayProgress)(JNIEnv *env, jclass c, jfloat progress) { playProgress = progress; }
NATIVE(jfloat, getPlaybackPlayProgress)(JNIEnv *env, jclass c) { return playProgress; }
NATIVE(jfloat, getPlaybackDownloadProgress)(JNIEnv *env, jclass c, jint position) { return downloadProgress; }

NATIVE(void, openAudio)(JNIEnv *env, jclass c, jint position, jint rate) { liveAudioDue = nowMillis(); liveAudioOpen = 1; }
NATIVE(void, closeAudio)(JNIEnv *env, jclass c) { liveAudioOpen = 0; }
NATIVE(void, deleteAudio)(JNIEnv *env, jclass c) { liveAudioOpen = 0; }
NATIVE(jbyteArray, playSound)(JNIEnv *env, jclass c) { return nextAudio(env, &liveAudioOpen, &liveAudioDue); }
NATIVE(void, openPlaybackAudio)(JNIEnv *env, jclass c, jint position, jint rate) { playbackAudioDue = nowMillis(); playbackAudioOpen = 1; }
NATIVE(void, closePlaybackAudio)(JNIEnv *env, jclass c) { playbackAudioOpen = 0; }
NATIVE(void, deletePlaybackAudio)(JNIEnv *env, jclass c) { playbackAudioOpen = 0; }
NATIVE(jbyteArray, playPlaybackSound)(JNIEnv *env, jclass c) { return nextAudio(env, &playbackAudioOpen, &playbackAudioDue); }

/* The rest draw, scale or free what this stand-in never holds. */
NATIVE(void, initVariable)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, initOpenGLes)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, initFrameStorage)(JNIEnv *env, jclass c, jint position, jint width, jint height) {}
NATIVE(void, initPlaybackOpenGLes)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, initPlaybackFrameStorage)(JNIEnv *env, jclass c, jint position, jint width, jint height) {}
NATIVE(void, initPlaybackAudio)(JNIEnv *env, jclass c, jint channels, jint size) {}
NATIVE(void, renderSreaming)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, playbackDisplay)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, deAlloc)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, dePlaybackAlloc)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, setID)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, setPlaybackID)(JNIEnv *env, jclass c, jint position) {}
NATIVE(void, drawBitmap)(JNIEnv *env, jclass c, jobject bitmap, jint position) {}
NATIVE(void, setScale)(JNIEnv *env, jclass c, jint position, jfloat m, jfloat z) {}
NATIVE(void, setCoordinate)(JNIEnv *env, jclass c, jint position, jfloat x, jfloat y) {}
NATIVE(void, setPlaybackScale)(JNIEnv *env, jclass c, jint position, jfloat m, jfloat z) {}
NATIVE(void, setPlaybackCoordinate)(JNIEnv *env, jclass c, jint position, jfloat x, jfloat y) {}
