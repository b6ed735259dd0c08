package com.evvivo.architect;

/**
 * Told by the engine when the compass needs a calibration and when the calibration ended.
 */
public interface CalibrationListener {

    void onCalibrationNeeded(boolean status);

    void onCalibrationExit(boolean isRunning);
}
