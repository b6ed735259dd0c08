package com.evvivo.common.jni.internal;

/**
 * A Java object with a native peer. createNative makes the peer and stores its handle, which
 * getNativePtr returns; destroyNative releases it.
 */
public interface NativeBinding {

    void createNative();

    void destroyNative();

    long getNativePtr();
}
