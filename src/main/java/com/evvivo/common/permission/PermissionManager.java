package com.evvivo.common.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Helper interface for permission handling, if you are already creating your own permission handling for your
 * {@link Activity} you can implement this interface as well.
 */
public interface PermissionManager {

    /**
     * Use as a base to create your own request code, you can create request codes and then just add it to the
     * EVVIVO_PERMISSION_REQUEST.
     */
    int EVVIVO_PERMISSION_REQUEST = 46281;

    /**
     * Checks the permissions that have been requested, will call the
     * {@link PermissionManagerCallback} according to the state of the permissions.
     *
     * @param activity the {@link Activity} to check permissions from
     * @param permissions the permissions to check for
     * @param requestCode a request code that identifies the permission request, you can use
     * {@link PermissionManager#EVVIVO_PERMISSION_REQUEST} as a base or just choose one and add it to
     * {@link PermissionManager#EVVIVO_PERMISSION_REQUEST}
     * @param callback a {@link PermissionManagerCallback} to be informed for state changes
     */
    void checkPermissions(@NonNull Activity activity,
                          @NonNull String[] permissions,
                          int requestCode,
                          @NonNull PermissionManagerCallback callback);

    /**
     * Callbacks from the {@link PermissionManager}. In {@link PermissionManagerCallback#permissionsDenied(String[])}
     * and {@link PermissionManagerCallback#showPermissionRationale(int, String[])} you have to ask the user to
     * give the requested permission.
     */
    interface PermissionManagerCallback {
        /**
         * Callback function if you should show a rationale for the permission request.
         *
         * @param requestCode the request code to identify the request
         * @param permissions the permissions that need a further rationale
         */
        void showPermissionRationale(int requestCode, @NonNull String[] permissions);

        /**
         * Callback function to inform the app that it can continue, all necessary permissions
         * have been granted.
         *
         * @param requestCode the request code to identify the request
         */
        void permissionsGranted(int requestCode);

        /**
         * Callback to inform if the permissions have been denied.
         *
         * @param permissions the permissions that have been denied
         */
        void permissionsDenied(@NonNull String[] permissions);
    }

    /**
     * Method should be called after a rationale has been shown to the user and the user chose the positive button.
     *
     * @param requestCode the request code to identify the callback
     * @param permissions the permissions to request
     */
    void positiveRationaleResult(int requestCode, @NonNull String[] permissions);

    /**
     * Callback for the result of a permission request.
     *
     * @param requestCode the request code to identify the callback
     * @param permissions the permissions that are active after the callback
     * @param grantResults the result from the permission request
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
