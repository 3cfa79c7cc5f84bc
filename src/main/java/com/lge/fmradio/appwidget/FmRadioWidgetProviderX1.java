/*
 * Forwards app widget update and delete events to the FmRadioWidgetUpdater service, passing the
 * affected widget ids together with an action that names the event. The provider draws nothing
 * itself; the service it starts receives the work.
 */
package com.lge.fmradio.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lge.fmradio.util.FMLog;

public class FmRadioWidgetProviderX1 extends AppWidgetProvider {

    private static final String TAG = FmRadioWidgetProviderX1.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        FMLog.d(TAG, "onReceive");
        super.onReceive(context, intent);
    }

    /**
     * Starts the updater with the 4x1 update action and the ids being refreshed, after the
     * superclass handling.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FMLog.d(TAG, "onUpdate " + appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent();
        intent.setClassName(context,
                "com.lge.fmradio.appwidget.FmRadioWidgetUpdater");
        intent.setAction(WidgetUtils.ACTION_FMRADIO_WIDGET_PROVIDER_4x1_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    /**
     * Starts the same service with the 4x1 delete action and the ids of the removed widgets.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        FMLog.d(TAG, "onDeleted " + appWidgetIds);
        super.onDeleted(context, appWidgetIds);
        Intent intent = new Intent();
        intent.setClassName(context,
                "com.lge.fmradio.appwidget.FmRadioWidgetUpdater");
        intent.setAction(WidgetUtils.ACTION_FMRADIO_WIDGET_PROVIDER_4x1_DELETE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }
}
