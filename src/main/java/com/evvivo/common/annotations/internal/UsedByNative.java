package com.evvivo.common.annotations.internal;

/**
 * Marks classes and members that the native engine reaches through JNI; they must keep their names.
 */
public @interface UsedByNative {
}
