package com.evvivo.common.annotations.internal;

/**
 * Marks methods through which errors are reported to the app.
 */
public @interface ErrorApi {
}
