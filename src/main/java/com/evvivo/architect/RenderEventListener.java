package com.evvivo.architect;

/**
 * Requests from the view to the engine's renderer.
 */
interface RenderEventListener {

    void checkForCalibration(String deviceSupportedFeatures);
}
