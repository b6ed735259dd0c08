/*
 * Connects the native engine with the Android side in both directions. Engine calls go to
 * architectView for camera, browser and JavaScript work, to soundManager, videoManager and
 * htmlRenderManager for media and HTML renderers, and to calibrationListener. Those last four are
 * injected through setters after construction, so the setters have to run before the matching
 * callbacks arrive. Video events travel back to the engine through native methods only while the
 * activity is not finishing, whereas the sound events are native methods themselves with no such
 * check. Scene scaling combines the screen size read at call time with the two field-of-view
 * ratios cached by updateFieldOfView.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvivo.architect.abstraction.video.VideoEventListener;
import com.evvivo.architect.impl.android.video.AndroidVideoPlayer;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.files.internal.FileUtils;
import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link CallbackHandler} receives the callbacks of the native architect engine and forwards them to the
 * {@link ArchitectView} and to the sound, video, calibration and html render managers.
 * {@link CallbackHandler} also calculates the global scene scaling factor based on the screen size and the camera field of view.
 */

class CallbackHandler implements IArchitectCallbackListener, VideoEventListener, SoundEventListener, RenderEventListener, NativeBinding {

    /**
     * Numerators of the scaling formula. The phone branch divides PHONE_SCALE_CONSTANT by the
     * shorter side in inches times f, and the tablet branch divides TABLET_SCALE_CONSTANT by the
     * longer side times f.
     */
    private static final float TABLET_SCALE_CONSTANT = 3.55f;
    private static final float PHONE_SCALE_CONSTANT = 2.03f;

    private static final float MAX_REFERENCE_FOV_DEGREES = 56.3f;
    private static final float MIN_REFERENCE_FOV_DEGREES = 33.55f;


    private static final String LOG_TAG = "CallbackHandler";

    // Half of the reference field of view angles (33.55 and 56.3 degrees) in radians
    private static final double MIN_REFERENCE_HALF_FOV = 0.29277897536414604;
    private static final double MAX_REFERENCE_HALF_FOV = 0.49131017777850106;

    /**
     * Each is the tangent of the camera's half angle divided by the tangent of the reference half
     * angle, stored by updateFieldOfView for the narrower and the wider axis. Both start at 1, so
     * until a field of view is reported the scaling factor depends on the screen alone.
     */
    private float fovScaleMin = 1f;
    private float fovScaleMax = 1f;

    private final Activity activity;
    private final ArchitectView architectView;

    /**
     * Handle of the native peer, returned by getNativePtr. No Java statement in this class assigns
     * it, so it reads 0 unless native code writes the field.
     */
    private long nativePtr;

    /**
     * Set by markLowMemory and not cleared anywhere in this class, so from then on every
     * soundLoadUrlCallback reports an error instead of loading.
     */
    private boolean lowMemory = false;

    /**
     * The constructor sets none of these, and the callbacks use them without a null check, so each
     * setter must run before the engine issues the callbacks that need it.
     */
    private SoundManager soundManager;
    private VideoPlayerManager videoManager;
    private CalibrationListener calibrationListener;
    private HtmlRenderManager htmlRenderManager;

    public CallbackHandler(final Activity activity, final ArchitectView architectView) {
        this.activity = activity;
        this.architectView = architectView;

        // Creates the native peer last, once activity and architectView are assigned;
        // destroyNative is its counterpart.
        createNative();
    }

    @Override
    public int createTextBitmapAsByteArray(String pathToTTFFont, StyleOptionsFont styleOptionsFont, ByteBuffer byteBuffer) {
        return ArchitectAssets.createTextBitmap(pathToTTFFont, styleOptionsFont, byteBuffer);
    }

    @Override
    public void callJavaScript(final String jsScript) {
        architectView.callJavascript(jsScript);
    }

    @Override
    public void startVideoPlayerCallback(final String uri) {
        ArchitectAssets.startVideoPlayer(activity, new AndroidVideoPlayer(-1L, uri), 1);
    }

    @Override
    public void openInBrowser(final String uri, final boolean showOptionDialog) {
        architectView.openInBrowser(uri, showOptionDialog);
    }

    /**
     * The instant variants pass the file name on as a sound id and return whatever the regular
     * play path returns.
     */
    @Override
    public int soundInstantPlayCallback(String audioFileName) {
        return soundPlayCallback(audioFileName);
    }

    @Override
    public int soundInstantPlayLoopCallback(String audioFileName, int loopCount) {
        return soundPlayLoopCallback(audioFileName, loopCount);
    }

    @Override
    public void soundLoadUrlCallback(String soundFilePath) {
        // After markLowMemory, loading is refused outright, but the engine still hears about the
        // sound through onSoundError.
        if (!lowMemory) {
            try {
                soundManager.loadSound(soundFilePath);
            } catch (Exception e) {
                // Playback id -1 marks an error that belongs to no playback. Any exception from
                // the manager is reported this way rather than propagated to the engine.
                onSoundError(soundFilePath, -1, "CACHING ERROR " + e.getMessage());
                Log.e("Evvivo SDK", "SoundCachingError occurred, " + e.getMessage());
            }
        } else {
            onSoundError(soundFilePath, -1, "LOW MEMORY ERROR ");
        }
    }

    @Override
    public int soundPlayCallback(String soundId) {
        return soundManager.playSound(soundId);
    }

    @Override
    public void soundStopCallback(int playbackId) {
        soundManager.stopSound(playbackId);
    }

    @Override
    public void soundResumeCallback(int playbackId) {
        soundManager.resumeSound(playbackId);
    }

    @Override
    public void soundPauseCallback(int playbackId) {
        soundManager.pauseSound(playbackId);
    }

    @Override
    public int soundPlayLoopCallback(String soundId, int loopCount) {
        return soundManager.playSoundLoop(soundId, loopCount);
    }

    @Override
    public void soundDestroyCallback(String soundId) {
        soundManager.destroySound(soundId);
    }

    @Override
    public boolean isActivityFinishing() {
        return architectView.isActivityFinishing();
    }

    @Override
    public long getUsedMainMemory() {
        // Reports bytes allocated on the native heap, which does not include the Java heap.
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public float getGlobalSceneScalingFactor() {
        // Reads the display metrics on each call, so the result follows the current display rather
        // than a cached size.
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // xdpi and ydpi are physical pixels per inch, so these are the screen's sides in inches;
        // 1080 px at 400 dpi gives 2.7 inches.
        final float widthInches = metrics.widthPixels / metrics.xdpi;
        final float heightInches = metrics.heightPixels / metrics.ydpi;

        // Taking max and min makes the result the same in portrait and landscape.
        final float longerSideInches = Math.max(widthInches, heightInches);
        final float shorterSideInches = Math.min(widthInches, heightInches);

        float globalSceneScalingFactor;

        // Phones are scaled by their shorter side and tablets by their longer side, each corrected
        // by a factor f built from the field-of-view ratios and the aspect ratio.
        if (ArchitectAssets.isPhone(activity)) {
            // Example on a 2.7 by 5.4 inch phone with both ratios at 1: f = min(1, 2.7 / 5.4) =
            // 0.5, so the factor is 2.03 / (2.7 * 0.5), about 1.50. With ratios of about 1.37 and
            // 1.08 instead, f = min(1.37, 0.54) = 0.54 and the factor drops to about 1.39.
            final float f = Math.min(fovScaleMin, (fovScaleMax * shorterSideInches) / longerSideInches);
            globalSceneScalingFactor = PHONE_SCALE_CONSTANT / (shorterSideInches * f);
        } else {
            // Example on an 8 by 5 inch tablet with both ratios at 1: f = min(1, 8 / 5) = 1, so
            // the factor is 3.55 / (8 * 1), about 0.44.
            final float f = Math.min(fovScaleMax, (fovScaleMin * longerSideInches) / shorterSideInches);
            globalSceneScalingFactor = TABLET_SCALE_CONSTANT / (longerSideInches * f);
        }

        return globalSceneScalingFactor;
    }

    @Override
    public String getDeviceName() {
        return Build.MODEL;
    }

    @Override
    public String getPathToCacheDirectory() {
        return FileUtils.getCacheDirectory(activity).getAbsolutePath();
    }

    @Override
    public void createVideoTexture(long videoId, String videoPath) {
        videoManager.createVideo(videoId, videoPath);
    }

    @Override
    public void playVideoCallback(long videoId, int numberOfSeconds) {
        videoManager.playVideo(videoId, numberOfSeconds);
    }

    @Override
    public void stopVideoCallback(long videoId) {
        videoManager.stopVideo(videoId);
    }

    @Override
    public void resumeVideoCallback(long videoId) {
        videoManager.resumeVideo(videoId);
    }

    @Override
    public void pauseVideoCallback(long videoId) {
        videoManager.pauseVideo(videoId);
    }

    @Override
    public void destroyVideoCallback(long videoId) {
        videoManager.destroyVideo(videoId);
    }

    @Override
    public void setFlashlightEnabled(boolean status) {
        architectView.setFlashEnabled(status);
    }

    @Override
    public boolean isFlashlightAvailable() {
        // Checks a device-wide system feature, independent of which camera is currently active.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    native void videoLoaded(long videoManagerId);
    native void videoError(long videoManagerId, String error);
    native void videoPlaybackStarted(long videoManagerId);
    native void videoFinishedPlaying(long videoManagerId);
    native void updateVideoTextureId(long videoManagerId, int textureId, float remainingVideoInSeconds, float[] matrix);

    @Override
    public void onSoundEvent(String soundArchitectId, int playbackId, int soundEvent) {
    }

    @Override
    public void onVideoError(long videoManagerId, String error) {
        // Each onVideo* handler drops its event while the activity is finishing, so nothing is
        // passed into native code during teardown.
        if (!architectView.isActivityFinishing()) {
            videoError(videoManagerId, error);
        }
    }

    @Override
    public void onVideoLoaded(long videoManagerId) {
        if (!architectView.isActivityFinishing()) {
            videoLoaded(videoManagerId);
        }
    }

    @Override
    public void onVideoFinishedPlaying(long videoManagerId) {
        if (!architectView.isActivityFinishing()) {
            videoFinishedPlaying(videoManagerId);
        }
    }

    @Override
    public void onVideoPlaybackStarted(long videoManagerId, int numberOfSeconds) {
        // Only the id reaches the engine; numberOfSeconds stays on the Java side.
        if (!architectView.isActivityFinishing()) {
            videoPlaybackStarted(videoManagerId);
        }
    }

    @Override
    public void onVideoTextureUpdate(long videoManagerId, int textureId, float remainingVideoInSeconds, float[] textureMatrix) {
        if (!architectView.isActivityFinishing()) {
            updateVideoTextureId(videoManagerId, textureId, remainingVideoInSeconds, textureMatrix);
        }
    }
    /**
     * These sound events are native methods themselves, so, unlike the video events, they reach
     * the engine without the finishing check.
     */
    @Override
    public native void onSoundError(String soundArchitectId, int playbackId, String message);

    @Override
    public native void onSoundFinishedPlaying(String soundArchitectId, int playbackId, int loopCount);

    @Override
    public native void onSoundFinishedLoading(String soundArchitectId);

    public void setSoundManager(final SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void setVideoManager(final VideoPlayerManager videoManager) {
        this.videoManager = videoManager;
    }

    public void connectNative(long architectViewPtr) {
        // Hands the native view pointer to this object's native peer, which createNative already
        // set up in the constructor.
        setNativeArchitectView(architectViewPtr);
    }

    private native void setNativeArchitectView(long nativeArchitectView);

    public void markLowMemory() {
        lowMemory = true;
    }

    public void setCalibrationListener(CalibrationListener calibrationListener) {
        this.calibrationListener = calibrationListener;
    }

    public void setHtmlRenderManager(final HtmlRenderManager htmlRenderManager) {
        this.htmlRenderManager = htmlRenderManager;
    }

    @Override
    public void createHtmlRendererWithUri(long renderId, String pathToIndexHtml, int maximumWidth, int maximumHeight, String backgroundColor) {
        htmlRenderManager.createRenderer(renderId, pathToIndexHtml, maximumWidth, maximumHeight, backgroundColor);
    }

    @Override
    public void createHtmlRendererWithHtml(long renderId, String htmlBody, int maximumWidth, int maximumHeight, String backgroundColor) {
        // Passes the view's last loaded URL, from which HtmlRenderManager derives a base URL for
        // relative references in the HTML body.
        htmlRenderManager.createRendererWithHtml(renderId, htmlBody, maximumWidth, maximumHeight, backgroundColor, architectView.getLastLoadedUrl());
    }

    @Override
    public void destroyHtmlRenderer(long renderId) {
        htmlRenderManager.destroyRenderer(renderId);
    }

    @Override
    public void evaluateJsOnHtmlRenderer(long renderId, String jsToEvaluate) {
        htmlRenderManager.evaluateJs(renderId, jsToEvaluate);
    }

    @Override
    public void callHtmlRendererSetBackgroundColor(long renderId, String colorString) {
        htmlRenderManager.setBackgroundColor(renderId, colorString);
    }

    @Override
    public void setHtmlRendererHidden(long renderId) {
        htmlRenderManager.setHidden(renderId);
    }

    @Override
    public void setHtmlRendererViewportSize(long renderId, int width, int height) {
        htmlRenderManager.setViewportSize(renderId, width, height);
    }

    @Override
    public void updateHtmlRendererTransformation(long renderId, float[] uvTransformation) {
        htmlRenderManager.updateTransformation(renderId, uvTransformation);
    }


    @Override
    public void onCalibrationNeeded(boolean status) {
        calibrationListener.onCalibrationNeeded(status);
    }

    @Override
    public void onCalibrationExit(boolean isRunning) {
        calibrationListener.onCalibrationExit(isRunning);
    }

    public void updateFieldOfView(float horizontalFov, float verticalFov) {
        // Example: a 60 by 45 degree camera gives tan(22.5°) / tan(16.775°), about 1.37, for the
        // narrower axis and tan(30°) / tan(28.15°), about 1.08, for the wider one. A camera that
        // matches the 33.55 and 56.3 degree references gives exactly 1 for both.
        final float minFov = Math.min(horizontalFov, verticalFov);
        // Multiplying degrees by PI/360 halves the angle and converts it to radians in one step,
        // matching the half angles stored in the reference constants.
        fovScaleMin = (float) (Math.tan(minFov * Math.PI / 360) / Math.tan(MIN_REFERENCE_HALF_FOV));

        final float maxFov = Math.max(horizontalFov, verticalFov);
        fovScaleMax = (float) (Math.tan(maxFov * Math.PI / 360) / Math.tan(MAX_REFERENCE_HALF_FOV));
    }

    @Override
    public void setCameraZoomLevel(float cameraZoom) {
        architectView.setCameraZoomLevel(cameraZoom);
    }

    @Override
    public void setCameraFocusMode(final CameraSettings.CameraFocusMode cameraFocusMode) {
        architectView.setCameraFocusMode(cameraFocusMode);
    }

    @Override
    public void setCameraPosition(final CameraSettings.CameraPosition cameraPosition) {
        architectView.setCameraPosition(cameraPosition);
    }

    @Override
    public String getCameraPosition() {
        return architectView.getCurrentCamera().name();
    }

    @Override
    public String getCameraFocusMode() {
        return architectView.getCameraFocusMode().name();
    }

    @Override
    public float getCameraZoomLevel() {
        return architectView.getCameraZoomLevel();
    }

    @Override
    public float getCameraMaxZoomLevel() {
        return architectView.getCameraMaxZoomLevel();
    }

    @Override
    public String[] getAvailableCameraFocusModes() {
        return architectView.getAvailableCameraFocusModes();
    }

    @Override
    public boolean isCameraManualFocusAvailable() {
        return architectView.isCameraManualFocusAvailable();
    }

    @Override
    public void setCameraManualFocusDistance(float focusDistance) {
        architectView.setCameraManualFocusDistance(focusDistance);
    }

    @Override
    public float getCameraManualFocusDistance() {
        return architectView.getCameraManualFocusDistance();
    }

    /**
     * Parses the string once and hands the same JSONObject to every listener, in the set's
     * iteration order.
     */
    @Override
    public void forwardJSONObject(final String jsonObjectString) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonObjectString);
            // An empty set only logs a warning. The loop below then does nothing and the data is
            // dropped.
            if (architectView.getArchitectJavaScriptInterfaceListenerSet().isEmpty()) {
                Log.w(LOG_TAG, "forwardJSONObject: There are no ArchitectJavaScriptInterfaceListener set.\nUse architectView.addArchitectJavaScriptInterfaceListener to receive the data.");
            }
            for (final ArchitectJavaScriptInterfaceListener architectJavaScriptInterfaceListener : architectView.getArchitectJavaScriptInterfaceListenerSet()) {
                architectJavaScriptInterfaceListener.onJSONObjectReceived(jsonObject);
            }
        } catch (JSONException e) {
            // A string that is not a valid JSON object is logged and reaches no listener.
            // Exceptions other than JSONException that a listener throws are not caught here.
            Log.e(LOG_TAG, "forwardJSONObject: ", e);
        }
    }

    @Override
    public String[] getAvailableCameraPositions() {
        return architectView.getAvailableCameraPositions();
    }

    @Override
    public native void checkForCalibration(String deviceSupportedFeatures);

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

}
