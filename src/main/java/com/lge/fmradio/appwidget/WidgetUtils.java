/*
 * Holds the updater service class name and widget action strings shared by the provider and the
 * updater, plus a lookup of the display a context belongs to.
 */
package com.lge.fmradio.appwidget;

import android.content.Context;

import com.lge.fmradio.util.FMLog;

public class WidgetUtils {
    private static final String TAG = WidgetUtils.class.getSimpleName();
    public static final String FMRADIOWIDGETUPDATER_CLASS = "com.lge.fmradio.appwidget.FmRadioWidgetUpdater";
    public static final String ACTION_FMRADIO_WIDGET_PROVIDER_4x1_UPDATE = "com.lge.fmradio.appwidget.widgetProvider4x1Update";
    public static final String ACTION_FMRADIO_WIDGET_PROVIDER_4x1_DELETE = "com.lge.fmradio.appwidget.widgetProvider4x1Delete";

    /**
     * Returns -1 when the context has no display, detected by catching the NullPointerException
     * from getDisplay().getDisplayId().
     */
    public static int getCurrentDisplayId(Context context) {
        try {
            int displayId = context.getDisplay().getDisplayId();
            FMLog.d(TAG, "current display Id is " + displayId);
            return displayId;
        } catch (NullPointerException e) {
            FMLog.d(TAG, "display is invalid");
            return -1;
        }
    }
}
