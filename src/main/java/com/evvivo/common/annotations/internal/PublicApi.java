package com.evvivo.common.annotations.internal;

/**
 * Marks classes and members that belong to the SDK's public API.
 */
public @interface PublicApi {
}
