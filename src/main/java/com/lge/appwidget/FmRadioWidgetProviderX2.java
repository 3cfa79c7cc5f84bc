/*
 * Mirrors the other provider: every broadcast starts the updater service, and an update request,
 * routed by super.onReceive to onUpdate, also starts a service named by string.
 */
package com.lge.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 *  FmRadioWidgetProviderX2 is responsible for updating widget
 */

public class FmRadioWidgetProviderX2 extends AppWidgetProvider {
    private static final String T = FmRadioWidgetProviderX2.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(T, "onReceive");

        Intent updateWidget = new Intent(context, FmRadioWidgetUpdater.class);
        context.startService(updateWidget);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(T, "onUpdate " + appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent updateWidget = new Intent();
        // Resolved by fully qualified name in the com.lge.fmradio.appwidget package, not the
        // FmRadioWidgetUpdater of this package that onReceive starts.
        updateWidget.setClassName(context, "com.lge.fmradio.appwidget.FmRadioWidgetUpdater");
        context.startService(updateWidget);
    }

}
