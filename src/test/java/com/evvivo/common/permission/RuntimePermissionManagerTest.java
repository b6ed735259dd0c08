/*
 * Robolectric tests for RuntimePermissionManager.checkPermissions with camera and fine location
 * under request code 7, covering an immediate grant, a request for only the missing permission,
 * denial, an empty result and the rationale path. The callback flattens each outcome into a string
 * in events, and requested() asserts the permissions and code of the last request made on the
 * activity. Results are passed back by calling onRequestPermissionsResult directly.
 */
package com.evvivo.common.permission;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionManagerTest {
    private static final int CODE = 7;
    private static final String LOC = android.Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String[] BOTH = {CAMERA, LOC};

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RuntimePermissionManager m = new RuntimePermissionManager();
    private final List<String> events = new ArrayList<>();
    private final PermissionManager.PermissionManagerCallback callback = new PermissionManager.PermissionManagerCallback() {
        public void showPermissionRationale(int code, String[] p) { events.add("why " + code + Arrays.toString(p)); }
        public void permissionsGranted(int code) { events.add("granted " + code); }
        public void permissionsDenied(String[] p) { events.add("denied " + Arrays.toString(p)); }
    };

    /**
     * Compares the array in order, so requesting the same permissions in another order fails.
     */
    private void requested(String... p) {
        var r = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(p, r.requestedPermissions);
        assertEquals(CODE, r.requestCode);
    }

    @Test
    public void grantedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(BOTH);
        m.checkPermissions(activity, BOTH, CODE, callback);
        assertEquals(List.of("granted " + CODE), events);
        // When everything is already granted no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestsMissingThenGranted() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        m.checkPermissions(activity, BOTH, CODE, callback);
        // CAMERA is already granted, so only LOC is requested.
        requested(LOC);
        assertTrue(events.isEmpty());
        m.onRequestPermissionsResult(CODE, new String[] {LOC}, new int[] {PERMISSION_GRANTED});
        assertEquals(List.of("granted " + CODE), events);
    }

    @Test
    public void requestedThenDeniedOrCancelled() {
        m.checkPermissions(activity, BOTH, CODE, callback);
        requested(BOTH);
        // Denial lists only the permissions whose result is not granted: CAMERA granted and LOC
        // denied gives [LOC].
        m.onRequestPermissionsResult(CODE, BOTH, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        // Empty arrays still count as a denial, reported with an empty list.
        m.onRequestPermissionsResult(CODE, new String[0], new int[0]);
        assertEquals(List.of("denied [" + LOC + "]", "denied []"), events);
    }

    @Test
    public void rationaleThenPositiveResultRequests() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        m.checkPermissions(activity, BOTH, CODE, callback);
        // The rationale lists only CAMERA, the permission flagged for it, and no request is made
        // until positiveRationaleResult asks for both.
        assertEquals(List.of("why " + CODE + "[" + CAMERA + "]"), events);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        m.positiveRationaleResult(CODE, BOTH);
        requested(BOTH);
    }
}
