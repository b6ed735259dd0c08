/*
 * Checks permissions against an Activity and answers through the callback stored under the request
 * code. checkPermissions reports a grant at once when nothing is missing. When any missing
 * permission needs a rationale, it asks the callback to show one; otherwise it requests the
 * missing permissions from Android. positiveRationaleResult requests them after the rationale.
 * Results come back through onRequestPermissionsResult, which finds the callback by code and
 * reports a grant or the denied names.
 */
package com.evvivo.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's {@link PermissionManager}, using Android's runtime permission calls. The app
 * forwards its Activity's onRequestPermissionsResult to {@link #onRequestPermissionsResult}.
 */
public class RuntimePermissionManager implements PermissionManager {

    /**
     * One callback per request code; a later checkPermissions with the same code replaces the
     * earlier callback.
     */
    private final Map<Integer, PermissionManagerCallback> callbacks = new HashMap<>();

    /**
     * This is the Activity of the last checkPermissions call, and positiveRationaleResult requests
     * through it. positiveRationaleResult therefore only works after checkPermissions has run.
     */
    private Activity activity;

    @Override
    public void checkPermissions(@NonNull final Activity activity, @NonNull final String[] permissions,
                                 final int requestCode, @NonNull final PermissionManagerCallback callback) {
        this.activity = activity;
        this.callbacks.put(requestCode, callback);

        final List<String> missing = new ArrayList<>();
        final List<String> needRationale = new ArrayList<>();
        for (final String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    needRationale.add(permission);
                }
            }
        }

        if (missing.isEmpty()) {
            callback.permissionsGranted(requestCode);
        } else if (!needRationale.isEmpty()) {
            // Only the permissions needing a rationale are passed, not all missing ones, and
            // nothing is requested until positiveRationaleResult is called.
            callback.showPermissionRationale(requestCode, needRationale.toArray(new String[0]));
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void positiveRationaleResult(final int requestCode, @NonNull final String[] permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        final PermissionManagerCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        final List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Android passes empty arrays when the request was interrupted: that is no grant.
        if (denied.isEmpty() && grantResults.length > 0) {
            callback.permissionsGranted(requestCode);
        } else {
            // For an interrupted request the arrays are empty, so denied is empty too and the
            // callback gets an empty array of names.
            callback.permissionsDenied(denied.toArray(new String[0]));
        }
    }
}
