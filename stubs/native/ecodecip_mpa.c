/*
 * Stand-in for the device module ecodecip_mpa, which plugs the MPEG Layer II codec into the SIP
 * engine's native media API. Here it checks the engine pointer that install is given; no media
 * runs through it, so an error pends only after a refused install.
 */
#include <jni.h>

static const char *pending = "";

JNIEXPORT jstring JNICALL Java_com_galrilin_ecodecip_MpaBridge_install(JNIEnv *env, jclass cls, jlong core) {
    pending = core ? "" : "Module MPEG Layer II : moteur SIP absent";
    return (*env)->NewStringUTF(env, pending);
}

/* Returns the pending error once, then "" until another one arises. */
JNIEXPORT jstring JNICALL Java_com_galrilin_ecodecip_MpaBridge_error(JNIEnv *env, jclass cls) {
    const char *error = pending;
    pending = "";
    return (*env)->NewStringUTF(env, error);
}
