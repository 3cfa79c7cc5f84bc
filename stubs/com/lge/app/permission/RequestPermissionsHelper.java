package com.lge.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device maker's permission request helper, so the app runs on a host; not the
 * real one. It asks the platform which of the permissions the activity holds.
 */
public final class RequestPermissionsHelper {

    private RequestPermissionsHelper() {
    }

    /**
     * Returns true when any of the permissions is not granted; then, if showUi is set, the UI
     * provider tells the user which ones.
     */
    public static boolean handlePermissionRequestResult(Activity activity, String[] permissions,
            boolean showUi, DefaultUiProvider uiProvider) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return false;
        }
        if (showUi && uiProvider != null) {
            uiProvider.showDenied(activity, denied.toArray(new String[denied.size()]));
        }
        return true;
    }
}
