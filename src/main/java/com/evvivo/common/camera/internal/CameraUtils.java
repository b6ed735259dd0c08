package com.evvivo.common.camera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Camera-related helper methods for internal usage
 */
public class CameraUtils {

    // camera facing constants
    static final int FACING_BACK = 0;
    static final int FACING_FRONT = 1;

    /**
     * Fallback horizontal angle for calculateFieldOfView. The vertical fallback is scaled from it
     * by the crop aspect ratio.
     */
    private static final float DEFAULT_FOV_DEGREES = 54;
    /**
     * Inclusive bounds for the raw input angles. Any value outside them triggers the fallback.
     */
    private static final float MIN_FOV_DEGREES = 1.0f;
    private static final float MAX_FOV_DEGREES = 179;
    private static final float DEFAULT_ZOOM_FOV = 42;
    private static final float MIN_VERTICAL_FOV_DEGREES = 1.0f;
    private static final float MAX_VERTICAL_FOV_DEGREES = 179;
    /**
     * Shared by all callers and filled only on the legacy Camera path. Entries hold for
     * lastResolution only.
     */
    private static Map<CameraSettings.CameraPosition, CameraSize> sizeCache = new HashMap<>();
    private static CameraSettings.CameraResolution lastResolution = null;

    /**
     * Determines whether the default orientation of the device is landscape.
     *
     * @param context a context
     * @return true if the default orientation is landscape, false if it's portrait
     */
    public static boolean isDefaultOrientationLandscape(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        int rotation = display.getRotation();
        display.getMetrics(displayMetrics);

        // Example: a portrait-default phone held sideways reports landscape metrics and
        // ROTATION_90. True ^ true gives false, so its default orientation is portrait.
        boolean isCurrentlyLandscape = (displayMetrics.widthPixels > displayMetrics.heightPixels);
        boolean currentRotationIsLandscape = ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270));

        // A rotation of 90 or 270 degrees swaps the current orientation against the default one
        return isCurrentlyLandscape ^ currentRotationIsLandscape;
    }

    /**
     * Calculate the Field of View (FOV) on the x and y axis of the camera. Falls back to a horizontal angle of 54
     * degrees when the given angles are out of range.
     *
     * @param horizontalAngle horizontal angle in degrees, -1 when not supported
     * @param verticalAngle vertical angle in degrees, -1 when not supported
     * @param zoomFactor only applied when greater than 0
     * @param cropSize must be horizontal! maximal size you can get from the sensor
     * @param previewSize must be horizontal! the size you request from the camera
     */
    @NonNull
    public static float[] calculateFieldOfView(float horizontalAngle, float verticalAngle, float zoomFactor,
                                        CameraSize cropSize, CameraSize previewSize) {

        float horizontalFov;
        float verticalFov;

        // Get the FOV of the device
        if (zoomFactor > 0) {
            verticalFov = -1;
            try {
                // Narrows the angle by the zoom, with 100 as the unzoomed factor. 60 degrees at
                // zoom 200 gives 2 * atan(100 * tan(30) / 200) ≈ 32.2 degrees, and zoom 100 leaves
                // the angle unchanged.
                horizontalFov =
                        (float) Math.toDegrees(
                                2.0 * Math.atan(100.0 * Math.tan(Math.toRadians(horizontalAngle) / 2.0) / zoomFactor));

                verticalFov =
                        (float) Math.toDegrees(
                                2.0 * Math.atan(100.0 * Math.tan(Math.toRadians(verticalAngle) / 2.0) / zoomFactor));

            } catch (Exception e) {
                // -1 marks failure, so the range check below swaps in the default angles.
                horizontalFov = -1;
            }
        } else {
            horizontalFov = horizontalAngle;
            verticalFov = verticalAngle;
        }

        // This checks the raw inputs, not the zoomed results, so -1 for "not supported" always
        // lands in the fallback.
        if ((horizontalAngle < MIN_FOV_DEGREES) || (horizontalAngle > MAX_FOV_DEGREES) ||
            (verticalAngle < MIN_VERTICAL_FOV_DEGREES) || (verticalAngle > MAX_VERTICAL_FOV_DEGREES) ||
            (horizontalFov == -1) || (verticalFov == -1)) {

            horizontalFov = DEFAULT_FOV_DEGREES;
            // Example: a 4000x3000 crop gives 54 * 3000 / 4000 = 40.5 degrees. This is float
            // division, so a zero width yields infinity or NaN instead of throwing.
            verticalFov = cropSize.getHeight() * DEFAULT_FOV_DEGREES / cropSize.getWidth();
        }

        float inputRatio = (float) previewSize.getWidth() / previewSize.getHeight();
        float sensorRatio = (float) cropSize.getWidth() / cropSize.getHeight();
        // Only a preview wider than the sensor changes the horizontal angle, and the vertical
        // angle is kept. Example: crop 4000x3000, preview 1920x1080 and 54 degrees give 4000 /
        // (1.778 * 3000) = 0.75, and atan(0.75 / sin 27) ≈ 58.8 degrees.
        if (inputRatio > sensorRatio) {
            horizontalFov =
                    (float) (180.0 / Math.PI *
                            Math.atan(cropSize.getWidth() / (inputRatio * cropSize.getHeight()) /
                                    Math.sin(Math.PI * horizontalFov / 360.0)));
        }

        return new float[] { horizontalFov, verticalFov };
    }

    /**
     * Determines the horizontal field of view from the given sensor size in mm and given focal length in mm
     *
     * @param sensorSize horizontal sensorSize
     * @param focalLength focalLength
     * @return degree value of the horizontal field of view
     */
    public static float fieldOfViewFromSensor(float sensorSize, float focalLength) {
        // Example: a 6.17 mm sensor behind a 4 mm lens gives 2 * atan(0.771) ≈ 75.3 degrees. A
        // zero focal length with a positive sensor size divides to infinity and yields 180
        // degrees.
        return (float) Math.toDegrees(2.0 * Math.atan((0.5 * sensorSize) / focalLength));
    }

    /**
     * Checks if the level determined at {@link CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL} matches
     * levelToCompare.
     *
     * @param levelToCompare the level to check against, has to be one of
     * {@link CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY},
     * {@link CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED},
     * {@link CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_FULL}
     * @param cameraCharacteristics the {@link CameraCharacteristics} of the camera to check the support for
     * @return true if the indicated hardware level matches
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static boolean supportsHardwareLevel(int levelToCompare, @NonNull CameraCharacteristics cameraCharacteristics) {
        // The key yields an Integer, so a null value throws NullPointerException on unboxing.
        int level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // LEGACY and EXTERNAL have higher constants than LIMITED and FULL but less capability.
        // They can't take part in the ordering below and only match themselves.
        if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
            return levelToCompare == level;
        }

        // Outside LEGACY, a higher constant means more capability, so every requested level at or
        // below the device's level passes.
        return levelToCompare <= level;
    }

    /**
     * Queries the camera device if it supports {@link #supportsHardwareLevel(int, CameraCharacteristics)} at least
     * {@link CameraCharacteristics#INFO_SUPPORTED_HARDWARE_LEVEL_FULL}.
     *
     * @param applicationContext the {@link Context} of the application, so we can access the camera service
     * @param cameraPosition the {@link CameraSettings.CameraPosition} of the camera to query
     * @param camera2ApiEnabled flag if camera2 API is enabled
     * @return true if the camera provides a manual lens control
     */
    @SuppressLint("NewApi")
    public static boolean isManualFocusAvailable(@NonNull Context applicationContext,
                                                 @NonNull CameraSettings.CameraPosition cameraPosition, boolean camera2ApiEnabled) {
        boolean supportsManualFocus = false;
        // Below API 22, or without the camera2 flag, the answer is always false, even on capable
        // hardware.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && camera2ApiEnabled) {
            CameraManager cameraManager = (CameraManager) applicationContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                String id = findCameraIdForPosition(cameraManager, cameraPosition);

                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                // Manual focus is equated with FULL or better. Access failures are only logged and
                // also give false.
                if (supportsHardwareLevel(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, cameraCharacteristics)) {
                    supportsManualFocus = true;
                }
            } catch (CameraAccessException | NullPointerException | IllegalArgumentException e) {
                Log.e("CameraUtils", "isCameraManualFocusAvailable: ", e);
            }
        }

        return supportsManualFocus;
    }

    /**
     * Resolves a given {@link CameraSettings.CameraResolution} to the {@link CameraSize} that matches the current
     * device hardware.
     *
     * @param applicationContext the {@link Context} of the application, so we can access the camera service
     * @param cameraResolution the {@link CameraSettings.CameraResolution}
     * @param cameraPosition the {@link CameraSettings.CameraPosition} of the camera
     * @param camera2ApiEnabled flag if camera2 API is enabled
     * @return the {@link CameraSize} that matches the {@link CameraSettings.CameraResolution}
     */
    @SuppressLint("NewApi")
    public static CameraSize resolveCameraResolution(@NonNull Context applicationContext,
                                                     @NonNull CameraSettings.CameraResolution cameraResolution,
                                                     @NonNull CameraSettings.CameraPosition cameraPosition,
                                                     boolean camera2ApiEnabled) {
        // The first entry of SUPPORTED_ABIS is the preferred ABI. CPU_ABI serves that role below
        // API 21.
        String primaryABI;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            primaryABI = Build.CPU_ABI;
        } else {
            primaryABI = Build.SUPPORTED_ABIS[0];
        }

        // We return 640x480 as default if your build abi does not match arm64-v8a, regardless of what is selected
        // in CameraResolution.
        CameraSize standardSize;
        // Only arm64-v8a honours the requested resolution. Every other ABI targets 640x480.
        CameraSettings.CameraResolution resolution = (primaryABI.equals("arm64-v8a") ?
                cameraResolution : CameraSettings.CameraResolution.SD_640x480);
        switch (resolution) {
            case SD_640x480:
                standardSize = new CameraSize(640, 480);
                break;
            case HD_1280x720:
                standardSize = new CameraSize(1280, 720);
                break;
            case FULL_HD_1920x1080:
                standardSize = new CameraSize(1920, 1080);
                break;
            // AUTO targets the same 1920x1080 as FULL_HD.
            case AUTO:
                standardSize = new CameraSize(1920, 1080);
                break;
            default:
                standardSize = new CameraSize(640, 480);
        }

        // Stays null when no size can be resolved, and null is returned then.
        CameraSize givenCameraSize = null;
        // The camera2 path queries the hardware on every call and neither reads nor fills
        // sizeCache.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && camera2ApiEnabled) {
            CameraManager cameraManager =
                    (CameraManager) applicationContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = findCameraIdForPosition(cameraManager, cameraPosition);

                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                StreamConfigurationMap streamConfigurationMap =
                        cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Thrown so the catch below handles a missing map like any other access failure,
                // which leaves the result null.
                if (streamConfigurationMap == null) {
                    throw new NullPointerException("StreamConfigurationMap is not available.");
                }

                // Only YUV_420_888 outputs are considered. A null array makes the loop throw
                // NullPointerException, which the catch logs.
                Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888);
                for (Size size : outputSizes) {
                    if ((size.getWidth() == standardSize.getWidth()) &&
                            (size.getHeight() == standardSize.getHeight())) {
                        // We already know that this resolution is supported, so we can directly return
                        givenCameraSize = standardSize;
                        break;
                    }
                    // The first size seeds the candidate. Each later size replaces it only if it
                    // is strictly closer to the target.
                    if (givenCameraSize == null) { // When the first size is invalid, we just assign it so that
                        // we have something to start from
                        givenCameraSize = new CameraSize(size.getWidth(), size.getHeight());
                        continue;
                    }
                    CameraSize comparisonSize = new CameraSize(size.getWidth(), size.getHeight());
                    givenCameraSize = pickClosestSize(givenCameraSize, standardSize, comparisonSize);
                }
            } catch (CameraAccessException | NullPointerException | IllegalArgumentException e) {
                Log.e("CameraUtils", "resolveCameraResolution: ", e);
            }
        } else {
            // Check if we have a sizeCache if cameraResolution changed and calculate the cache if necessary
            if (!sizeCache.isEmpty() && (sizeCache.get(cameraPosition) != null) && (lastResolution == cameraResolution)) {
                givenCameraSize = sizeCache.get(cameraPosition);
            } else {
                // Camera.open throws a RuntimeException when the camera is in use or unavailable.
                // That ends the pass and leaves lastResolution unchanged.
                try {
                    sizeCache.clear(); // Clear the cache for cameraPositions on the device if cameraResolution changed
                    // Every position is resolved in one pass, opening one camera per position.
                    // DEFAULT and single-camera devices map to id 0, so that camera is opened more
                    // than once.
                    for (CameraSettings.CameraPosition position : CameraSettings.CameraPosition.values()) {
                        int cameraId = getLegacyCameraId(position);
                        Camera iterationCamera = Camera.open(cameraId);

                        List<Camera.Size> cameraSizes =
                                iterationCamera.getParameters().getSupportedPreviewSizes();
                        if (cameraSizes != null) {
                            Iterator<Camera.Size> iterator = cameraSizes.iterator();
                            while (iterator.hasNext()) {
                                Camera.Size legacyCameraSize = iterator.next();
                                if ((legacyCameraSize.width == standardSize.getWidth()) &&
                                        (legacyCameraSize.height == standardSize.getHeight())) {
                                    // We already know that this resolution is supported, so we can directly return
                                    iterationCamera.release();
                                    givenCameraSize = standardSize;
                                    break;
                                }
                                // Same seeding rule as the camera2 path: the first size is the
                                // starting candidate.
                                if (givenCameraSize == null) { // When first size is invalid, we just assign it so that
                                    // we have something to start from
                                    givenCameraSize = new CameraSize(legacyCameraSize.width, legacyCameraSize.height);
                                    continue;
                                }
                                CameraSize comparisonSize =
                                        new CameraSize(legacyCameraSize.width, legacyCameraSize.height);
                                givenCameraSize = pickClosestSize(givenCameraSize, standardSize, comparisonSize);
                            }
                        }

                        // Add the resolved camera size to the cache
                        sizeCache.put(position, givenCameraSize);
                        // Reset so the next position does not start from this camera's result.
                        givenCameraSize = null;
                        iterationCamera.release();
                    }
                    // Set only after every position has been resolved, so a failed pass keeps the
                    // previous resolution recorded.
                    lastResolution = cameraResolution;
                    // Returns the cached entry for the requested position, which may be null.
                    givenCameraSize = sizeCache.get(cameraPosition);
                } catch (RuntimeException e) {
                    Log.e("CameraUtil", "resolveCameraResolution: This method may not be called" +
                            " when the camera is already running.", e);
                }
            }
        }
        return givenCameraSize;
    }

    /**
     * Picks the closest size of comparisonSize to standardSize
     *
     * @param currentSize current size to compare
     * @param standardSize base size
     * @param comparisonSize size to compare to the current size
     * @return the closest size to the standardSize
     */
    private static CameraSize pickClosestSize(CameraSize currentSize, CameraSize standardSize,
                                              CameraSize comparisonSize) {
        CameraSize ret = currentSize;

        int standardWidth = standardSize.getWidth();
        int standardHeight = standardSize.getHeight();

        // Distance is the sum of the width and height differences. Example: for a 1280x720 target,
        // 1280x960 scores 240 and 1024x768 scores 304, so 1280x960 wins.
        int currentDifference = Math.abs(ret.getWidth() - standardWidth) + Math.abs(ret.getHeight() - standardHeight);
        int comparisonDifference =
                Math.abs(comparisonSize.getWidth() - standardWidth) + Math.abs(comparisonSize.getHeight() -
                        standardHeight);

        // The comparison is strict, so on a tie the earlier size is kept.
        if(comparisonDifference < currentDifference) {
            ret = new CameraSize(comparisonSize.getWidth(), comparisonSize.getHeight());
        }

        return ret;
    }

    /**
     * Finds the CameraId at {@link Camera} for the {@link CameraSettings.CameraPosition}
     *
     * @param cameraPosition the {@link CameraSettings.CameraPosition} to find the camera for
     * @return Integer CameraId, 0 default and if only one cam is found on the device
     */
    private static int getLegacyCameraId(CameraSettings.CameraPosition cameraPosition) {
        int cameraId = 0;

        int numberOfCameras = Camera.getNumberOfCameras();
        // DEFAULT, and any device with at most one camera, always resolve to id 0.
        if ((numberOfCameras > 1) && (cameraPosition != CameraSettings.CameraPosition.DEFAULT)) {
            // Any position other than BACK searches for a front-facing camera.
            int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (cameraPosition == CameraSettings.CameraPosition.BACK) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            // Set the front/back camera according to the parameter
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The first camera with the wanted facing wins. If none matches, id 0 is kept.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    cameraId = i;
                    break;
                }
            }
        }
        return cameraId;
    }

    /**
     * Retrieves the Camera2Only cameraId for the cameraPosition
     *
     * @param cameraManager the {@link CameraManager} to get the cameraId and the characteristics from
     * @param cameraPosition the {@link CameraSettings.CameraPosition} to get the cameraId for
     * @return the cameraId matching the cameraPosition
     * @throws CameraAccessException if the camera list or characteristics can't be accessed
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    public static String findCameraIdForPosition(CameraManager cameraManager, CameraSettings.CameraPosition cameraPosition)
            throws CameraAccessException {
        // Cameras are checked in the order getCameraIdList reports them, and the first match is
        // returned. Returns null if none matches or the list is empty.
        for (String cameraId : cameraManager.getCameraIdList()) {

            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            if (cameraPosition == CameraSettings.CameraPosition.BACK) {
                // LENS_FACING comes back as an Integer, and comparing it with an int unboxes it,
                // so a null value throws NullPointerException.
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            } else if (cameraPosition == CameraSettings.CameraPosition.FRONT) {
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    return cameraId;
                }
            } else if (cameraPosition == CameraSettings.CameraPosition.DEFAULT) {
                // do not care about the lens facing
                return cameraId;
            }
        }

        return null;
    }

    /**
     * Annotation to specify methods that can only be called with Camera2 API
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Retention(RetentionPolicy.SOURCE)
    @interface Camera2Only {}
}
