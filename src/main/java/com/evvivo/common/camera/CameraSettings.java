package com.evvivo.common.camera;

/**
 * The camera settings a world can ask for.
 */
public final class CameraSettings {

    private CameraSettings() {
    }

    public enum CameraPosition {
        DEFAULT, BACK, FRONT
    }

    public enum CameraResolution {
        SD_640x480, HD_1280x720, FULL_HD_1920x1080, AUTO
    }

    /**
     * ONCE focuses on request (auto focus), CONTINUOUS keeps focusing, OFF leaves the lens where
     * the manual focus distance puts it.
     */
    public enum CameraFocusMode {
        ONCE, CONTINUOUS, OFF
    }
}
