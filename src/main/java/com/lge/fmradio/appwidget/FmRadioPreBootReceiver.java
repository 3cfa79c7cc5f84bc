/*
 * Enables or disables the widget provider and its updater service together, according to a string
 * resource, whenever a broadcast arrives.
 */
package com.lge.fmradio.appwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lge.fmradio.R;
import com.lge.fmradio.util.FMLog;

public class FmRadioPreBootReceiver extends BroadcastReceiver {

    private final String TAG = "FmRadioPreBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FMLog.d(TAG, "onReceive(" + intent + ")");
        if (intent == null) {
            return;
        }

        // Starts as disabled; only a support_appwidget value equal to "true", ignoring case,
        // enables the components.
        int componentEnabledState =
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if ("true".equalsIgnoreCase(context.getString(R.string.support_appwidget))) {
            componentEnabledState =
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }

        ComponentName provider = new ComponentName(context,
                FmRadioWidgetProviderX1.class);
        ComponentName updater = new ComponentName(context,
                FmRadioWidgetUpdater.class);

        // DONT_KILL_APP keeps the app process running while the component state changes, and both
        // components get the same state so the provider and updater are switched together.
        context.getPackageManager().setComponentEnabledSetting(provider,
                componentEnabledState, PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(updater,
                componentEnabledState, PackageManager.DONT_KILL_APP);
    }

}
