package com.evvivo.common.plugins;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.annotations.internal.UsedByNative;

/**
 * Interface for handling registration of plugins
 */
@PublicApi
public interface PluginManager {

    /**
     * Registers the given plugin instance
     *
     * @param plugin the plugin instance
     * @return true on success, false otherwise
     * @deprecated Use plugin register method with {@link PluginErrorCallback}
     */
    @Deprecated
    @PublicApi
    boolean registerPlugin(Plugin plugin);

    /**
     * Registers a plugin created with the given plugin factory method name
     *
     * @param pathToLibrary the path to the JNI library
     * @param pluginFactoryMethodName the plugin factory method name
     * @return true on success, false otherwise
     * @deprecated Use plugin register method with {@link PluginErrorCallback}
     */
    @Deprecated
    @PublicApi
    boolean registerNativePlugins(String pathToLibrary, String pluginFactoryMethodName);

    /**
     * Registers all plugins of the given library
     *
     * @param pathToLibrary the path to the JNI library
     * @return true on success, false otherwise
     * @deprecated Use plugin register method with {@link PluginErrorCallback}
     */
    @Deprecated
    @PublicApi
    boolean registerNativePlugins(String pathToLibrary);

    /**
     * Registers the given plugin instance
     *
     * @param plugin the plugin instance
     * @param callback to receive errors
     */
    @PublicApi
    void registerPlugin(Plugin plugin, PluginErrorCallback callback);

    /**
     * Registers a plugin created with the given plugin factory method name
     *
     * @param pathToLibrary the path to the JNI library
     * @param pluginFactoryMethodName the plugin factory method name
     * @param callback to receive errors
     */
    @PublicApi
    void registerNativePlugins(String pathToLibrary, String pluginFactoryMethodName, PluginErrorCallback callback);

    /**
     * Registers all plugins of the given library
     *
     * @param pathToLibrary the path to the JNI library
     * @param callback to receive errors
     */
    @PublicApi
    void registerNativePlugins(String pathToLibrary, PluginErrorCallback callback);

    @PublicApi
    @UsedByNative
    interface PluginErrorCallback {
        /**
         * Values are public contract that callers may switch on, so they must not be renumbered.
         */
        @PublicApi
        @UsedByNative
        int PLUGIN_ERROR_IDENTIFIER_INVALID = 3000;
        @PublicApi
        @UsedByNative
        int PLUGIN_ERROR_PLUGIN_WITH_SAME_IDENTIFIER_ALREADY_REGISTERED = 3001;
        @PublicApi
        @UsedByNative
        int PLUGIN_ERROR_RENDERING_API_MISMATCH = 3002;
        @PublicApi
        int PLUGIN_ERROR_LOADING_LIBRARY = 4000;
        @PublicApi
        int PLUGIN_ERROR_WRONG_LIFECYCLE_STATE = 4001;

        @PublicApi
        @UsedByNative
        void onRegisterError(int errorCode, String errorMessage);
    }

}
