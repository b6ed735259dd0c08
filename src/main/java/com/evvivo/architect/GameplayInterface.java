/*
 * Thin Java handle for a native gameplay peer. The constructor creates the peer, and the resource
 * path, the owning SDK pointer, the culling distance and the far clipping plane are then set or
 * read through native methods until destroyNative releases it.
 */
package com.evvivo.architect;

import com.evvivo.common.jni.internal.NativeBinding;

class GameplayInterface implements NativeBinding {

    private long nativePtr;

    GameplayInterface() {
        createNative();
    }

    @Override
    public native void createNative();

    public native float getCullingDistance();
    public native void setCullingDistance(final float cullingDistance);
    public native void setFarClippingPlane(final float farClippingPlane);
    public native void setNativeArchitectSDK(final long nativeArchitectSDK);
    @Override
    public native void destroyNative();
    public native void setResourcePath(final String resourcePath);

    @Override
    public long getNativePtr() {
        return nativePtr;
    }
}
