/*
 * Stand-in for libarchitect, the native AR engine (renderer, trackers), which is not part of this
 * repository. It only lets the Java side run: one JNI function for each native method, each doing
 * nothing and returning zero, false or null, except that createNative stores a non-zero handle in
 * the peer's nativePtr field and destroyNative sets it back to 0, GameplayInterface keeps what its
 * setters are given, and onDocumentLocationChangeInternal lets the drawable navigate.
 */
#include <jni.h>

static jlong nextHandle = 1;
static jfloat cullingDistance = 0;

static void setNativePtr(JNIEnv *env, jobject peer, jlong value) {
    jclass cls = (*env)->GetObjectClass(env, peer);
    jfieldID field = (*env)->GetFieldID(env, cls, "nativePtr", "J");
    (*env)->SetLongField(env, peer, field, value);
}

#define PEER(cls) \
    JNIEXPORT void JNICALL Java_com_evvivo_architect_##cls##_createNative(JNIEnv *env, jobject self) { setNativePtr(env, self, nextHandle++); } \
    JNIEXPORT void JNICALL Java_com_evvivo_architect_##cls##_destroyNative(JNIEnv *env, jobject self) { setNativePtr(env, self, 0); }

PEER(ArchitectView)
PEER(CallbackHandler)
PEER(GameplayInterface)
PEER(HtmlDrawableInterface)

/* ArchitectView */
JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_setFeatures(JNIEnv *env, jobject self, jint features) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_registerPluginNative(JNIEnv *env, jobject self, jlong plugin, jobject callback) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_registerNativePluginsNative(JNIEnv *env, jobject self, jstring path, jstring factory, jobject callback) {}

/* CallbackHandler */
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_videoLoaded(JNIEnv *env, jobject self, jlong id) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_videoError(JNIEnv *env, jobject self, jlong id, jstring error) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_videoPlaybackStarted(JNIEnv *env, jobject self, jlong id) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_videoFinishedPlaying(JNIEnv *env, jobject self, jlong id) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_updateVideoTextureId(JNIEnv *env, jobject self, jlong id, jint texture, jfloat remaining, jfloatArray matrix) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_onSoundError(JNIEnv *env, jobject self, jstring id, jint playback, jstring message) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_onSoundFinishedPlaying(JNIEnv *env, jobject self, jstring id, jint playback, jint loops) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_onSoundFinishedLoading(JNIEnv *env, jobject self, jstring id) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_setNativeArchitectView(JNIEnv *env, jobject self, jlong view) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_checkForCalibration(JNIEnv *env, jobject self, jstring features) {}

/* GameplayInterface */
JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_GameplayInterface_getCullingDistance(JNIEnv *env, jobject self) { return cullingDistance; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_setCullingDistance(JNIEnv *env, jobject self, jfloat value) { cullingDistance = value; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_setFarClippingPlane(JNIEnv *env, jobject self, jfloat value) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_setNativeArchitectSDK(JNIEnv *env, jobject self, jlong sdk) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_setResourcePath(JNIEnv *env, jobject self, jstring path) {}

/* HtmlDrawableInterface */
JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_updateHtmlDrawableTextureInternal(JNIEnv *env, jobject self, jlong id, jobject bitmap, jint texture) {}
JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_onDocumentLocationChangeInternal(JNIEnv *env, jobject self, jlong id, jstring url) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_finishedLoadingInternal(JNIEnv *env, jobject self, jlong id) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_errorLoadingInternal(JNIEnv *env, jobject self, jlong id, jstring error) {}
JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_setNativeArchitectView(JNIEnv *env, jobject self, jlong view) {}
