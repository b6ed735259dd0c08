/*
 * Tests the camera side of ArchitectView under Robolectric. Cameras are registered with the shadow
 * CameraManager by their characteristics, and the view's private callbackHandler, read by
 * reflection, stands in for the engine. The tests check the positions, focus modes, zoom, torch
 * and manual focus the engine sees for a back and a front camera. They also check the scene
 * scaling factor from the field of view and screen size. CameraUtils' field-of-view, resolution,
 * manual-focus and default-orientation rules are covered too.
 */
package com.evvivo.architect;

import static android.graphics.ImageFormat.YUV_420_888;
import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.evvivo.common.camera.CameraSettings.CameraFocusMode;
import com.evvivo.common.camera.CameraSettings.CameraPosition;
import com.evvivo.common.camera.CameraSettings.CameraResolution;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.camera.internal.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ArchitectViewCameraTest {

    /**
     * JUnit builds a new instance per test, so each test gets a new Activity and starts its own
     * camera list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CameraManager cameras = activity.getSystemService(CameraManager.class);

    @SuppressWarnings("unchecked")
    private void addCamera(String id, Object... keysAndValues) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        // keysAndValues alternates key and value, so an odd count fails at i + 1. Each key is cast
        // to Key<Object> so any value type can be set.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            shadowOf(c).set((Key<Object>) keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(cameras).addCamera(id, c);
    }

    /** back: 4.8x3.6 mm sensor, 4 mm lens, 61.9x48.5 degrees; front: no angles */
    private CallbackHandler engine() throws Exception {
        // Camera 0 offers auto and two continuous focus modes and 4x zoom at LEGACY level. Camera
        // 1 offers only focus off at FULL level, so switching cameras changes the modes, zoom and
        // manual focus the engine reports.
        addCamera("0", LENS_FACING, LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CONTROL_AF_MODE_CONTINUOUS_PICTURE},
                SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f, SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f),
                LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4}, SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000),
                SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(YUV_420_888, new Size(1600, 1200)).build());
        addCamera("1", LENS_FACING, LENS_FACING_FRONT, INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_OFF});
        ArchitectView view = new ArchitectView(activity);
        view.onCreate(new ArchitectStartupConfiguration());
        // callbackHandler is private, so reflection reads the object through which the engine
        // queries and controls the camera.
        Field handler = ArchitectView.class.getDeclaredField("callbackHandler");
        handler.setAccessible(true);
        return (CallbackHandler) handler.get(view);
    }

    @Test
    public void engineControlsCamera() throws Exception {
        CallbackHandler engine = engine();
        // DEFAULT is listed together with both lens facings.
        assertArrayEquals(new String[] {"DEFAULT", "BACK", "FRONT"}, engine.getAvailableCameraPositions());
        // Camera 0's three autofocus modes yield only ONCE and CONTINUOUS, so the two continuous
        // modes collapse into one name.
        assertArrayEquals(new String[] {"ONCE", "CONTINUOUS"}, engine.getAvailableCameraFocusModes());
        assertEquals(4f, engine.getCameraMaxZoomLevel(), 0);
        // Camera 0's LEGACY hardware level means no manual focus.
        assertFalse(engine.isCameraManualFocusAvailable());
        engine.setFlashlightEnabled(true);
        // The torch is switched on the back camera's id 0.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        engine.setFlashlightEnabled(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        engine.setCameraPosition(CameraPosition.FRONT);
        engine.setCameraFocusMode(CameraFocusMode.OFF);
        engine.setCameraManualFocusDistance(0.5f);
        // Position, focus mode and distance are joined into one string so that a single assert
        // compares all three.
        assertEquals("FRONT OFF 0.5", engine.getCameraPosition() + " " + engine.getCameraFocusMode() + " " + engine.getCameraManualFocusDistance());
        assertArrayEquals(new String[] {"OFF"}, engine.getAvailableCameraFocusModes());
        // Camera 1 sets no maximum digital zoom, and the reported maximum is 1.
        assertEquals(1f, engine.getCameraMaxZoomLevel(), 0);
        // Camera 1's FULL hardware level allows manual focus.
        assertTrue(engine.isCameraManualFocusAvailable());
    }

    /** 320x470 px at 160 dpi: 2x2.94 inches, scaled by the shorter side; zoom 2 halves the tangents */
    @Test
    public void zoomNarrowsFieldOfViewAndRaisesPhoneScale() throws Exception {
        CallbackHandler engine = engine();
        // The back camera's 4.8 mm sensor width and 4 mm focal length give 2 * atan(2.4 / 4),
        // about 61.9 degrees horizontally, the angle behind this factor.
        assertEquals(1.3295f, engine.getGlobalSceneScalingFactor(), 1e-3f);
        engine.setCameraZoomLevel(2);
        assertEquals(2f, engine.getCameraZoomLevel(), 0);
        // Halving the tangents doubles the factor: 1.3295 * 2 = 2.659, within the 1e-3 tolerance
        // of 2.6589.
        assertEquals(2.6589f, engine.getGlobalSceneScalingFactor(), 1e-3f);
    }

    /** 5x8 inches, scaled by the longer side */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void tabletScalesByLongerSide() throws Exception {
        // The sw800dp mdpi qualifiers give 800x1280 px at 160 dpi, which is 5x8 inches; the factor
        // falls to 0.3957 against 1.3295 on the phone.
        assertEquals(0.3957f, engine().getGlobalSceneScalingFactor(), 1e-3f);
    }

    @Test
    public void fieldOfViewFallsBackAndWidensForWidePreview() {
        CameraSize crop = new CameraSize(4000, 3000);
        // With -1 as the first argument the result is 54 by 40.5 degrees, a 4:3 ratio matching the
        // 640x480 preview.
        assertArrayEquals(new float[] {54, 40.5f}, CameraUtils.calculateFieldOfView(-1, 45, 200, crop, new CameraSize(640, 480)), 1e-3f);
        // For a 1920x1080 preview only the horizontal angle grows, to 58.81, while the vertical
        // angle stays 40.5.
        assertArrayEquals(new float[] {58.81f, 40.5f}, CameraUtils.calculateFieldOfView(180, 45, 0, crop, new CameraSize(1920, 1080)), 1e-2f);
    }

    private String resolve(CameraPosition position) {
        // A null from CameraUtils stays null here, so assertNull can check a camera with no match.
        CameraSize size = CameraUtils.resolveCameraResolution(activity, CameraResolution.HD_1280x720, position, true);
        return size == null ? null : size.getWidth() + "x" + size.getHeight();
    }

    /** nearest YUV size, the first on a tie; 640x480 off arm64 */
    @Test
    public void resolutionPicksNearestYuvSizeOnArm64Only() {
        // The RAW_SENSOR 1280x720 exact match does not count because it is not YUV. Among YUV
        // sizes, 1280x760 and 1280x680 both differ from 720 by 40 rows, and the first one listed
        // wins.
        addCamera("0", LENS_FACING, LENS_FACING_BACK, SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.RAW_SENSOR, new Size(1280, 720)).addOutputSize(YUV_420_888, new Size(1024, 768))
                .addOutputSize(YUV_420_888, new Size(1280, 760)).addOutputSize(YUV_420_888, new Size(1280, 680))
                .addOutputSize(YUV_420_888, new Size(640, 480)).build());
        addCamera("1", LENS_FACING, LENS_FACING_FRONT);
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals("1280x760", resolve(CameraPosition.BACK));
        // Camera 1 has no stream configuration map, so no size is found.
        assertNull(resolve(CameraPosition.FRONT));
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        // With only x86_64 the answer is 640x480, although the back camera offers sizes nearer to
        // 1280x720.
        assertEquals("640x480", resolve(CameraPosition.DEFAULT));
    }

    /** manual focus needs FULL or better, and LEGACY is below LIMITED */
    @Test
    public void manualFocusFollowsHardwareLevel() {
        String got = "";
        // Each level is registered under id 0 in turn and removed afterwards, so every pass starts
        // with one fresh camera.
        for (int level : new int[] {INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, INFO_SUPPORTED_HARDWARE_LEVEL_3}) {
            addCamera("0", INFO_SUPPORTED_HARDWARE_LEVEL, level);
            got += CameraUtils.isManualFocusAvailable(activity, CameraPosition.DEFAULT, true) + " ";
            shadowOf(cameras).removeCamera("0");
        }
        // LIMITED yields false and LEVEL_3 yields true; the trailing space comes from the loop's
        // separator.
        assertEquals("false true ", got);
    }

    @Test
    public void defaultOrientationUndoesRotation() {
        // Portrait configuration at rotation 0 gives a portrait default orientation.
        assertFalse(CameraUtils.isDefaultOrientationLandscape(activity));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Portrait configuration at rotation 90 means the unrotated display is landscape.
        assertTrue(CameraUtils.isDefaultOrientationLandscape(activity));
        RuntimeEnvironment.setQualifiers("land");
        // Landscape configuration at rotation 90 undoes to a portrait default.
        assertFalse(CameraUtils.isDefaultOrientationLandscape(activity));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Landscape configuration at rotation 0 is a landscape default.
        assertTrue(CameraUtils.isDefaultOrientationLandscape(activity));
    }
}
