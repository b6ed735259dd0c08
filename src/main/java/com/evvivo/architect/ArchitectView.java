package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.camera.internal.CameraUtils;
import com.evvivo.common.files.internal.FileUtils;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.plugins.PluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The AR view: shows an ARchitect world, an HTML/JavaScript page in a transparent web view, over
 * the camera, and joins it with the native engine. Created in code with its Activity, which
 * forwards its lifecycle: onCreate, onResume, onPause, onLowMemory and onDestroy.
 */
@PublicApi
public class ArchitectView extends FrameLayout implements NativeBinding, PluginManager {

    private static final String TAG = "ArchitectView";

    /** the library's version, sent to servers as the architect-version header */
    private static final String ARCHITECT_VERSION = "1.0.0";

    static boolean nativeLibraryLoaded = false;

    static {
        System.loadLibrary("architect");
        nativeLibraryLoaded = true;
    }

    private long nativePtr;

    private final Activity activity;
    private ArchitectStartupConfiguration configuration;
    private ArchitectWebView webView;
    private CallbackHandler callbackHandler;
    private HtmlDrawableInterface drawableInterface;
    private GameplayInterface gameplayInterface;

    /** set between onCreate and onDestroy, the time plugins can be registered in */
    private boolean created = false;

    private final Set<ArchitectJavaScriptInterfaceListener> javaScriptInterfaceListeners = new CopyOnWriteArraySet<>();

    private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.DEFAULT;
    private CameraSettings.CameraFocusMode cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;
    private float cameraZoomLevel = 1f;
    private float cameraManualFocusDistance = 0f;

    /**
     * @param context the Activity the view is shown in
     */
    public ArchitectView(final Context context) {
        super(context);
        this.activity = (Activity) context;
    }

    /**
     * Creates the web view and the parts that talk to the engine.
     *
     * @throws IllegalArgumentException if the configuration's origin is not valid
     */
    public void onCreate(final ArchitectStartupConfiguration configuration) {
        if (!configuration.isValidOrigin()) {
            throw new IllegalArgumentException("The startup configuration's origin is not valid.");
        }
        this.configuration = configuration;
        createNative();
        setFeatures(configuration.getFeatures());

        final FileUtils fileUtils = new FileUtils(activity);
        final FrameLayout drawableContainer = new FrameLayout(activity);
        addView(drawableContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new ArchitectWebView(activity, this, fileUtils);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        callbackHandler = new CallbackHandler(activity, this);
        callbackHandler.connectNative(nativePtr);
        callbackHandler.setSoundManager(new SoundManager(activity, callbackHandler));
        callbackHandler.setVideoManager(new VideoPlayerManager(callbackHandler));

        drawableInterface = new HtmlDrawableInterface(activity, webView);
        webView.addJavascriptInterface(drawableInterface, drawableInterface.getInterfaceName());
        drawableInterface.connectNative(nativePtr);
        callbackHandler.setHtmlRenderManager(new HtmlRenderManager(activity, drawableContainer, drawableInterface));

        gameplayInterface = new GameplayInterface();
        gameplayInterface.setNativeArchitectSDK(nativePtr);
        gameplayInterface.setResourcePath(FileUtils.getCacheDirectory(activity).getAbsolutePath());

        updateFieldOfView();
        created = true;
    }

    public void onResume() {
        webView.onResume();
        if ((configuration.getFeatures() & ArchitectStartupConfiguration.Features.Geo) != 0) {
            callbackHandler.checkForCalibration(String.valueOf(configuration.getFeatures()));
        }
    }

    public void onPause() {
        webView.onPause();
    }

    /**
     * Marks low memory: later sound loads are refused.
     */
    public void onLowMemory() {
        callbackHandler.markLowMemory();
    }

    public void onDestroy() {
        created = false;
        webView.onDestroy();
        drawableInterface.onDestroy();
        gameplayInterface.destroyNative();
        callbackHandler.destroyNative();
        destroyNative();
    }

    /**
     * Loads a world: an http(s) URL from the network, anything else as a path in the app's assets.
     */
    public void load(final String url) throws IOException {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            webView.loadArchitectFileFromUrl(url);
        } else {
            webView.loadArchitectFileFromAssets(url);
        }
    }

    /**
     * Calls JavaScript in the world; calls made while the world loads are sent once it has.
     */
    public void callJavascript(final String js) {
        webView.callJavaScript(js);
    }

    public void registerWorldLoadedListener(final ArchitectWorldLoadedListener listener) {
        webView.registerWorldLoadedHandler(listener);
    }

    public void registerUrlListener(final ArchitectUrlListener listener) {
        webView.registerUrlHandler(listener);
    }

    public void addArchitectJavaScriptInterfaceListener(final ArchitectJavaScriptInterfaceListener listener) {
        javaScriptInterfaceListeners.add(listener);
    }

    Set<ArchitectJavaScriptInterfaceListener> getArchitectJavaScriptInterfaceListenerSet() {
        return javaScriptInterfaceListeners;
    }

    public void setCalibrationListener(final CalibrationListener listener) {
        callbackHandler.setCalibrationListener(listener);
    }

    public String getArchitectVersion() {
        return ARCHITECT_VERSION;
    }

    /** Drops the JavaScript calls cached for the previous world. */
    void prepareForWorldLoad() {
        webView.clearJSCache();
    }

    /** The web view is hidden while a world loads. */
    void loadingStarted() {
        webView.setVisibility(View.INVISIBLE);
    }

    void loadingFinished() {
        webView.setVisibility(View.VISIBLE);
    }

    boolean isActivityFinishing() {
        return webView.isActivityFinishing();
    }

    String getLastLoadedUrl() {
        return webView.getLastLoadedUrl();
    }

    void openInBrowser(final String uri, final boolean showOptionDialog) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        activity.startActivity(showOptionDialog ? Intent.createChooser(intent, null) : intent);
    }

    // ---- camera ----

    public void setCameraPosition(final CameraSettings.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        updateFieldOfView();
    }

    public CameraSettings.CameraPosition getCurrentCamera() {
        return cameraPosition;
    }

    public String[] getAvailableCameraPositions() {
        final List<String> positions = new ArrayList<>();
        try {
            for (final CameraSettings.CameraPosition position : CameraSettings.CameraPosition.values()) {
                if (CameraUtils.findCameraIdForPosition(getCameraManager(), position) != null) {
                    positions.add(position.name());
                }
            }
        } catch (final CameraAccessException e) {
            Log.e(TAG, "getAvailableCameraPositions: ", e);
        }
        return positions.toArray(new String[0]);
    }

    public void setCameraFocusMode(final CameraSettings.CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }

    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    public String[] getAvailableCameraFocusModes() {
        final List<String> modes = new ArrayList<>();
        final CameraCharacteristics characteristics = getCameraCharacteristics();
        final int[] afModes = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) {
            for (final int afMode : afModes) {
                if (afMode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                    modes.add(CameraSettings.CameraFocusMode.ONCE.name());
                } else if (afMode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    modes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
                } else if (afMode == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                    modes.add(CameraSettings.CameraFocusMode.OFF.name());
                }
            }
        }
        return modes.toArray(new String[0]);
    }

    public void setCameraZoomLevel(final float cameraZoomLevel) {
        this.cameraZoomLevel = cameraZoomLevel;
        updateFieldOfView();
    }

    public float getCameraZoomLevel() {
        return cameraZoomLevel;
    }

    public float getCameraMaxZoomLevel() {
        final CameraCharacteristics characteristics = getCameraCharacteristics();
        final Float maxZoom = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return maxZoom == null ? 1f : maxZoom;
    }

    public boolean isCameraManualFocusAvailable() {
        return CameraUtils.isManualFocusAvailable(activity, cameraPosition, true);
    }

    public void setCameraManualFocusDistance(final float focusDistance) {
        this.cameraManualFocusDistance = focusDistance;
    }

    public float getCameraManualFocusDistance() {
        return cameraManualFocusDistance;
    }

    /**
     * Switches the torch of the current camera.
     */
    public void setFlashEnabled(final boolean enabled) {
        try {
            final String cameraId = CameraUtils.findCameraIdForPosition(getCameraManager(), cameraPosition);
            if (cameraId != null) {
                getCameraManager().setTorchMode(cameraId, enabled);
            }
        } catch (final CameraAccessException e) {
            Log.e(TAG, "setFlashEnabled: ", e);
        }
    }

    private CameraManager getCameraManager() {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * @return the characteristics of the current position's camera, null where there is none
     */
    private CameraCharacteristics getCameraCharacteristics() {
        try {
            final String cameraId = CameraUtils.findCameraIdForPosition(getCameraManager(), cameraPosition);
            return cameraId == null ? null : getCameraManager().getCameraCharacteristics(cameraId);
        } catch (final CameraAccessException e) {
            Log.e(TAG, "getCameraCharacteristics: ", e);
            return null;
        }
    }

    /**
     * Works out the current camera's angles at the current zoom and hands them to the callback
     * handler, whose scene scaling factor follows them.
     */
    private void updateFieldOfView() {
        final CameraCharacteristics characteristics = getCameraCharacteristics();
        if (characteristics == null) {
            return;
        }
        try {
            final SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
            final Size pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            final float[] fov = CameraUtils.calculateFieldOfView(
                    CameraUtils.fieldOfViewFromSensor(sensorSize.getWidth(), focalLength),
                    CameraUtils.fieldOfViewFromSensor(sensorSize.getHeight(), focalLength),
                    cameraZoomLevel * 100,
                    new CameraSize(pixelArraySize.getWidth(), pixelArraySize.getHeight()),
                    CameraUtils.resolveCameraResolution(activity, CameraSettings.CameraResolution.AUTO, cameraPosition, true));
            callbackHandler.updateFieldOfView(fov[0], fov[1]);
        } catch (final NullPointerException e) {
            Log.e(TAG, "updateFieldOfView: the camera does not tell its field of view", e);
        }
    }

    // ---- gameplay ----

    public void setCullingDistance(final float cullingDistance) {
        gameplayInterface.setCullingDistance(cullingDistance);
    }

    public float getCullingDistance() {
        return gameplayInterface.getCullingDistance();
    }

    public void setFarClippingPlane(final float farClippingPlane) {
        gameplayInterface.setFarClippingPlane(farClippingPlane);
    }

    // ---- plugins ----

    @Deprecated
    @Override
    public boolean registerPlugin(final Plugin plugin) {
        final ErrorFlag errorFlag = new ErrorFlag();
        registerPlugin(plugin, errorFlag);
        return !errorFlag.reported;
    }

    @Deprecated
    @Override
    public boolean registerNativePlugins(final String pathToLibrary, final String pluginFactoryMethodName) {
        final ErrorFlag errorFlag = new ErrorFlag();
        registerNativePlugins(pathToLibrary, pluginFactoryMethodName, errorFlag);
        return !errorFlag.reported;
    }

    @Deprecated
    @Override
    public boolean registerNativePlugins(final String pathToLibrary) {
        final ErrorFlag errorFlag = new ErrorFlag();
        registerNativePlugins(pathToLibrary, errorFlag);
        return !errorFlag.reported;
    }

    @Override
    public void registerPlugin(final Plugin plugin, final PluginErrorCallback callback) {
        if (isInLifecycleToRegister(callback)) {
            registerPluginNative(plugin.getNativePtr(), callback);
        }
    }

    @Override
    public void registerNativePlugins(final String pathToLibrary, final String pluginFactoryMethodName, final PluginErrorCallback callback) {
        if (!isInLifecycleToRegister(callback)) {
            return;
        }
        try {
            System.loadLibrary(pathToLibrary);
        } catch (final UnsatisfiedLinkError e) {
            callback.onRegisterError(PluginErrorCallback.PLUGIN_ERROR_LOADING_LIBRARY,
                    "The library " + pathToLibrary + " could not be loaded: " + e.getMessage());
            return;
        }
        registerNativePluginsNative(pathToLibrary, pluginFactoryMethodName, callback);
    }

    /**
     * Registers all plugins of the library.
     */
    @Override
    public void registerNativePlugins(final String pathToLibrary, final PluginErrorCallback callback) {
        registerNativePlugins(pathToLibrary, null, callback);
    }

    private boolean isInLifecycleToRegister(final PluginErrorCallback callback) {
        if (!created) {
            callback.onRegisterError(PluginErrorCallback.PLUGIN_ERROR_WRONG_LIFECYCLE_STATE,
                    "Plugins can only be registered between onCreate and onDestroy.");
        }
        return created;
    }

    /** Notes whether the callback form reported an error, for the deprecated forms. */
    private static final class ErrorFlag implements PluginErrorCallback {
        private boolean reported = false;

        @Override
        public void onRegisterError(final int errorCode, final String errorMessage) {
            reported = true;
            Log.e(TAG, "Plugin registration failed (" + errorCode + "): " + errorMessage);
        }
    }

    // ---- native peer ----

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    private native void setFeatures(int features);

    private native void registerPluginNative(long pluginPtr, PluginErrorCallback callback);

    /** @param pluginFactoryMethodName null registers all plugins of the library */
    private native void registerNativePluginsNative(String pathToLibrary, String pluginFactoryMethodName, PluginErrorCallback callback);

    /**
     * Tells when a world was loaded or failed to load.
     */
    public interface ArchitectWorldLoadedListener {
        void worldWasLoaded(String url);

        void worldLoadFailed(int errorCode, String description, String failingUrl);
    }

    /**
     * Receives the architectsdk:// URLs that a world invokes.
     */
    public interface ArchitectUrlListener {
        void urlWasInvoked(String url);
    }
}
