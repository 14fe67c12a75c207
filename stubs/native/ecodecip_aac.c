/*
 * Stand-in for the device module ecodecip_aac, which plugs the AAC-LC codec into the SIP
 * engine's native media API. Here it checks the engine pointer that install is given; no media
 * runs through it, so an error pends only after a refused install.
 */
#include <jni.h>

static const char *pending = "";

JNIEXPORT jstring JNICALL Java_com_galrilin_ecodecip_AacLcBridge_install(JNIEnv *env, jclass cls, jlong core, jint bitrate) {
    pending = core ? "" : "Module AAC-LC : moteur SIP absent";
    return (*env)->NewStringUTF(env, pending);
}

/* Returns the pending error once, then "" until another one arises. */
JNIEXPORT jstring JNICALL Java_com_galrilin_ecodecip_AacLcBridge_error(JNIEnv *env, jclass cls) {
    const char *error = pending;
    pending = "";
    return (*env)->NewStringUTF(env, error);
}
