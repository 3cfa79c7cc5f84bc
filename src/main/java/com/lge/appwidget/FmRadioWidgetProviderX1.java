/*
 * Acts as a home-screen widget provider whose only job is to start an updater service: once for
 * every broadcast in onReceive, and again from onUpdate when the platform requests a refresh.
 */
package com.lge.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FmRadioWidgetProviderX1 extends AppWidgetProvider {

    private static final String T = FmRadioWidgetProviderX1.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(T, "onReceive");

        // Started before super.onReceive, so an update broadcast starts the service here and again
        // once super dispatches it to onUpdate.
        Intent updateWidget = new Intent(context, FmRadioWidgetUpdater.class);
        context.startService(updateWidget);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(T, "onUpdate " + appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent updateWidget = new Intent();
        updateWidget.setClassName(context, "com.lge.fmradio.appwidget.FmRadioWidgetUpdater");
        context.startService(updateWidget);
    }
}
