/*
 * Declares the calls the native engine makes into Java; CallbackHandler implements it. They cover
 * text bitmaps and JavaScript, sound playback by sound id and playback id, video playback by a
 * manager id, and HTML renderers by a view id. They also cover calibration notices, camera and
 * flashlight control, device information, and forwarding JSON strings to app listeners. Methods
 * with a return value hand their answer straight back to the engine.
 */
package com.evvivo.architect;

import com.evvivo.common.annotations.internal.ErrorApi;
import com.evvivo.common.camera.CameraSettings;

import java.nio.ByteBuffer;

interface IArchitectCallbackListener {
    int createTextBitmapAsByteArray(String pathToTTFontAsset, StyleOptionsFont styleOptionsFont, ByteBuffer data);
    void callJavaScript(String codeString);

    void startVideoPlayerCallback(String uri);

    void openInBrowser(String uri, boolean suppressDialog);

    /**
     * The instant variants take a file name, which CallbackHandler passes on as a sound id to the
     * regular play calls.
     */
    int soundInstantPlayCallback(String uri);

    int soundInstantPlayLoopCallback(String uri, int loopCount);

    void soundLoadUrlCallback(String uri);

    int soundPlayCallback(String soundId);

    void soundStopCallback(int playbackId);

    void soundResumeCallback(int playbackId);

    void soundPauseCallback(int playbackId);

    int soundPlayLoopCallback(String soundId, int loopCount);

    void soundDestroyCallback(String url);

    boolean isActivityFinishing();

    long getUsedMainMemory();

    /**
     * CallbackHandler derives this from the physical screen size and the last reported camera
     * field of view.
     */
    float getGlobalSceneScalingFactor();

    String getDeviceName();

    String getPathToCacheDirectory();

    void createVideoTexture(long videoManagerId, String videoPath);

    void playVideoCallback(long videoManagerId, int numberOfSeconds);

    void stopVideoCallback(long videoManagerId);

    void resumeVideoCallback(long videoManagerId);

    void pauseVideoCallback(long videoManagerId);

    void destroyVideoCallback(long videoManagerId);

    void setFlashlightEnabled(boolean status);

    boolean isFlashlightAvailable();

    void createHtmlRendererWithUri(long viewId, String indexHtmlPath, int maximumWidth, int maximumHeight, String backgroundColor);

    /**
     * Unlike the URI variant, this one receives the markup inline, and CallbackHandler adds the
     * last loaded page URL as the base for relative references.
     */
    void createHtmlRendererWithHtml(long viewId, String htmlText, int maximumWidth, int maximumHeight, String backgroundColor);

    void destroyHtmlRenderer(long viewId);

    void evaluateJsOnHtmlRenderer(long viewId, String jsToEvaluate);

    void callHtmlRendererSetBackgroundColor(long viewId, String hexColorString);

    /**
     * This call and updateHtmlRendererTransformation work as a pair in HtmlRenderManager: this one
     * pauses a renderer's texture uploads and the other resumes them.
     */
    void setHtmlRendererHidden(long viewId);

    void setHtmlRendererViewportSize(long viewId, int width, int height);

    void updateHtmlRendererTransformation(long viewId, float[] uvTransformation);

    void onCalibrationNeeded(boolean status);

    void onCalibrationExit(boolean status);


    void setCameraZoomLevel(float level);

    void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode);

    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);

    /**
     * Camera position and focus mode come back as enum constant names.
     */
    String getCameraPosition();

    String getCameraFocusMode();

    float getCameraZoomLevel();

    float getCameraMaxZoomLevel();

    String[] getAvailableCameraFocusModes();

    boolean isCameraManualFocusAvailable();

    void setCameraManualFocusDistance(float focusDistance);

    float getCameraManualFocusDistance();

    @ErrorApi
    void forwardJSONObject(String jsonObjectString);

    String[] getAvailableCameraPositions();

}
