/*
 * Persists, for each app widget id, the display id the widget belongs to, in a private
 * SharedPreferences file under the key prefix plus the widget id. The update method records ids,
 * the delete method removes them when widgets go away, and the getter reads one back. A value of
 * -1 means no entry.
 */
package com.lge.fmradio.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class FmRadioWidgetPrefUtil {
    private static final String TAG = FmRadioWidgetPrefUtil.class.getSimpleName();

    private static String FmRadio_WIDGET_PREF = "FmRadioWidgetPreference";
    private static final String PREFERENCE_KEY_DISPLAY_PREFIX = "display WidgetId";

    /**
     * Writes displayId only for widgets with no stored entry, so an existing mapping is kept; a
     * null array returns early and nothing is written.
     */
    public static void updateFmRadioWidgetDisplayId(Context context, int[] appWidgetIds,
            int displayId) {
        Log.d(TAG, "updateFmRadioidgetDisplayId :: displayId = " + displayId);
        if (appWidgetIds == null) {
            Log.d(TAG, "appWidgetIds null");
            return;
        }
        SharedPreferences widgetPreferences;
        widgetPreferences = context.getSharedPreferences(
                FmRadio_WIDGET_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetPreferences.edit();

        for (int appWidgetId : appWidgetIds) {
            // -1 serves as the missing marker, so a stored -1 is also treated as absent and
            // overwritten.
            if (widgetPreferences.getInt(PREFERENCE_KEY_DISPLAY_PREFIX
                    + appWidgetId, -1) == -1) {
                editor.putInt(PREFERENCE_KEY_DISPLAY_PREFIX + appWidgetId,
                        displayId);
            }
        }
        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    /**
     * Removes the entry for each listed widget id; a null array returns without touching
     * preferences.
     */
    public static void deleteFmRadioWidgetDisplayId(final Context context, final int[] appWidgetIds) {
        Log.d(TAG, "deleteFmRadioWidgetDisplayId");
        if (appWidgetIds == null) {
            Log.d(TAG, "appWidgetIds null");
            return;
        }
        final SharedPreferences widgetPreferences;
        widgetPreferences = context.getSharedPreferences(
                FmRadio_WIDGET_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPreferences.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(PREFERENCE_KEY_DISPLAY_PREFIX + appWidgetId);
        }
        editor.commit();
    }

    /**
     * Returns -1 when the widget has no stored display id.
     */
    public static int getFmRadioWidgetDisplayId(final Context context, final int appWidgetId) {
        Log.d(TAG, "getFmRadioWidgetDisplayId");
        final SharedPreferences widgetPreferences = context
                .getSharedPreferences(FmRadio_WIDGET_PREF, Context.MODE_PRIVATE);
        final int displayId = widgetPreferences.getInt(
                PREFERENCE_KEY_DISPLAY_PREFIX + appWidgetId, -1);
        Log.d(TAG, "displayId = " + displayId);
        return displayId;
    }

}
