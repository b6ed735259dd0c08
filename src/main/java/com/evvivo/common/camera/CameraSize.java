/*
 * Holds an immutable frame width and height in pixels, set once by the constructor and read
 * through two getters.
 */
package com.evvivo.common.camera;

/**
 * A camera frame size in pixels.
 */
public class CameraSize {

    private final int width;
    private final int height;

    public CameraSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
