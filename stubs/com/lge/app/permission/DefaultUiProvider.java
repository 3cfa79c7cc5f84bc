package com.lge.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Stand-in for the device maker's permission UI, so the app runs on a host; not the real one. It
 * shows the platform labels of the denied permissions in a toast.
 */
public class DefaultUiProvider {

    public DefaultUiProvider() {
    }

    void showDenied(Activity activity, String[] permissions) {
        PackageManager pm = activity.getPackageManager();
        String[] labels = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            try {
                labels[i] = pm.getPermissionInfo(permissions[i], 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = permissions[i];
            }
        }
        Toast.makeText(activity, TextUtils.join(", ", labels), Toast.LENGTH_LONG).show();
    }
}
