package com.evvivo.common.plugins;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * The Java handle of a plugin whose logic lives in native code. Registration hands its native
 * pointer to the engine.
 */
@PublicApi
public interface Plugin {

    @PublicApi
    long getNativePtr();
}
