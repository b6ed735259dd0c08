/*
 * Robolectric tests of plugin registration and culling distance on an ArchitectView, where the
 * view's lifecycle decides whether a plugin is accepted. The callback keeps only error codes in
 * errors, so an empty list means each callback-style registration in a test went through. Both
 * registration forms are used: one reports through the callback, the other through its boolean
 * result.
 */
package com.evvivo.architect;

import static com.evvivo.common.plugins.PluginManager.PluginErrorCallback.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.plugins.PluginManager.PluginErrorCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsAndGameplayTest {

    private ArchitectView view;
    private final List<Integer> errors = new ArrayList<>();
    private final PluginErrorCallback callback = (code, message) -> errors.add(code);
    private final Plugin plugin = () -> 42L;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArchitectView(activity);
        activity.setContentView(view);
    }

    @Test
    public void pluginRegistersAfterOnCreate() {
        view.onCreate(new ArchitectStartupConfiguration());
        // The same plugin is registered twice, first with the callback, then through the boolean
        // form; the repeat is still accepted and no error is reported.
        view.registerPlugin(plugin, callback);
        assertTrue(view.registerPlugin(plugin));
        assertEquals(List.of(), errors);
    }

    @Test
    public void pluginOutsideCreatedLifecycleIsRefused() {
        // Before onCreate the boolean form refuses and the callback form reports
        // PLUGIN_ERROR_WRONG_LIFECYCLE_STATE; after onDestroy it is refused again, hence two
        // codes.
        assertFalse(view.registerPlugin(plugin));
        view.registerPlugin(plugin, callback);
        view.onCreate(new ArchitectStartupConfiguration());
        view.onDestroy();
        view.registerPlugin(plugin, callback);
        assertEquals(List.of(PLUGIN_ERROR_WRONG_LIFECYCLE_STATE, PLUGIN_ERROR_WRONG_LIFECYCLE_STATE), errors);
    }

    @Test
    public void unloadableLibraryReportsLoadingError() {
        view.onCreate(new ArchitectStartupConfiguration());
        // Only the callback form adds to errors; the boolean form at the next line signals the
        // failed library load by returning false, so the list holds one code.
        view.registerNativePlugins("no_such_plugin", callback);
        assertFalse(view.registerNativePlugins("no_such_plugin", "createPlugin"));
        assertEquals(List.of(PLUGIN_ERROR_LOADING_LIBRARY), errors);
    }

    @Test
    public void cullingDistanceReadsBack() {
        view.onCreate(new ArchitectStartupConfiguration());
        view.setCullingDistance(250f);
        // A zero delta demands the exact value back.
        assertEquals(250f, view.getCullingDistance(), 0f);
    }
}
