/*
 * Stand-in for the native touchcontrols library, the game's input and frame-limit bridge. The native
 * game is not rebuilt here: each call is logged through android.util.Log (tag "touchcontrols"), so a
 * run shows what the game would receive. connect and setFrameLimit always succeed.
 */
#include <jni.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "touchcontrols");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT jboolean JNICALL
Java_org_ellelor_android_preview_TouchControls_connect(JNIEnv *env, jclass type) {
    log_call(env, "connect");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_org_ellelor_android_preview_TouchControls_disconnect(JNIEnv *env, jclass type) {
    log_call(env, "disconnect");
}

JNIEXPORT void JNICALL
Java_org_ellelor_android_preview_TouchControls_button(JNIEnv *env, jclass type, jint index,
        jboolean down) {
    char message[64];
    snprintf(message, sizeof message, "button %d %s", index, down ? "down" : "up");
    log_call(env, message);
}

JNIEXPORT void JNICALL
Java_org_ellelor_android_preview_TouchControls_axis(JNIEnv *env, jclass type, jint index,
        jfloat value) {
    char message[64];
    snprintf(message, sizeof message, "axis %d %.3f", index, value);
    log_call(env, message);
}

JNIEXPORT void JNICALL
Java_org_ellelor_android_preview_GameActivity_setStretch(JNIEnv *env, jclass type,
        jboolean stretch) {
    log_call(env, stretch ? "setStretch true" : "setStretch false");
}

JNIEXPORT jboolean JNICALL
Java_org_ellelor_android_preview_GameActivity_setFrameLimit(JNIEnv *env, jclass type, jint fps) {
    char message[64];
    snprintf(message, sizeof message, "setFrameLimit %d", fps);
    log_call(env, message);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_org_ellelor_android_preview_GameActivity_requestProbe(JNIEnv *env, jclass type, jint code) {
    char message[64];
    snprintf(message, sizeof message, "requestProbe %d", code);
    log_call(env, message);
}
