/*
 * Sends feature-usage log entries to an external logging service as explicit service intents.
 * Callers pass a feature name from the constants below and optionally an integer or text detail.
 * Every overload ends in the four-argument sendMLTLog, which gets a base intent from
 * getMLTLogIntent, adds the given extras and starts the service. The package name and app label
 * are looked up once and kept in static fields for all later calls. Two helpers turn list
 * positions into the matching timer or storage text.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class MLTLog {

    private static final String TAG = "MLTLog";

    private static String sAppName;
    private static String sPkgName;

    public static final String FMRADIO_WHEEL = "FMRadio_Wheel";
    public static final String FMRADIO_FORWARD_CHANNEL_SEEK = "FMRadio_ForwardSeek";
	public static final String FMRADIO_PREVIOUS_CHANNEL_SEEK = "FMRadio_PrevSeek";
    public static final String FMRADIO_MENU_STATION_SCAN = "FMRadio_Scan";
    public static final String FMRADIO_MENU_STATION_FAVORITE = "FMRadio_Favorite";
    public static final String FMRADIO_MENU_STATION_DELETE = "FMRadio_Delete";

    public static final String FMRADIO_MENU_AUTO_STOP = "FMRadio_Timer";
    public static final String FMRADIO_MENU_AUTO_STOP_OFF = "Off";
    public static final String FMRADIO_MENU_AUTO_STOP_5MIN = "5";
    public static final String FMRADIO_MENU_AUTO_STOP_10MIN = "10";
    public static final String FMRADIO_MENU_AUTO_STOP_30MIN = "30";
    public static final String FMRADIO_MENU_AUTO_STOP_60MIN = "60";

    public static final String FMRADIO_RECORDING_START = "FMRadio_Recording_Start";
    public static final String FMRADIO_RECORDING_PAUSE = "FMRadio_Pause";
    public static final String FMRADIO_RECORDING_STOP = "FMRadio_Stop";

    public static final String FMRADIO_MENU_LISTEN_SPEAKER_HEADSET = "FMRadio_Listen";
    public static final String FMRADIO_FAVORITE_LIST_ADD = "FMRadio_FavoriteAdd";
    public static final String FMRADIO_FAVORITE_LIST_REMOVE = "FMRadio_FavoriteRemove";
    public static final String FMRADIO_FAVORITE_LIST_CLICK = "FMRadio_FavoriteClick";
    /**
     * Same value as FMRADIO_MENU_STATION_DELETE, so the service receives menu deletes and
     * long-press deletes as one feature.
     */
    public static final String FMRADIO_LONG_PRESS_STATION_DELETE = "FMRadio_Delete";
    public static final String FMRADIO_MENU_RECORDING_STORAGE = "FMRadio_Strage";
    public static final String FMRADIO_EXTEND_RECORDING_STORAGE_INTERNAL = "Internal";
    public static final String FMRADIO_EXTEND_RECORDING_STORAGE_EXTERNAL = "External";
    public static final String FMRADIO_MENU_RECORDING_MUSIC_ONLY = "FMRadio_RecordMusic";
    public static final String FMRADIO_MENU_ADD_STATION = "FMRadio_AddStation";
    /**
     * Same value as FMRADIO_MENU_STATION_FAVORITE, so both are logged under one feature name.
     */
    public static final String FMRADIO_FAVORITE = "FMRadio_Favorite";
    public static final String FMRADIO_SOUND = "FMRadio_Sound";

    // EXTEND TEXT
    public static final String FMRADIO_EXTEND_LISTEN_SPEAKER = "Speaker";
    public static final String FMRADIO_EXTEND_LISTEN_HEADSET = "Headset";
    /**
     * Values meant for the extend_integer extra when a feature is logged as on or off.
     */
    public static final Integer FMRADIO_ON_INTEGER_KEY = 1;
    public static final Integer FMRADIO_OFF_INTEGER_KEY = 0;

    // LOGGING
    private static final String MLT_LOGGING_INTENT_ACTION = "com.lge.mlt.service.intent.action.APPEND_USER_LOG";
	private static final String MLT_LOGGING_INTENT_FEATURE_NAME = "feature_name";
    private static final String MLT_LOGGING_INTENT_PKG_NAME = "pkg_name";
    private static final String MLT_LOGGING_INTENT_APP_NAME = "app_name";
    private static final String MLT_LOGGING_INTENT_EXTEND_TEXT = "extend_text";
    private static final String MLT_LOGGING_INTENT_EXTEND_INTEGER = "extend_integer";

    /**
     * Starts false and nothing in this class sets it; when true, each sent log is also shown as a
     * short toast.
     */
    private static Boolean sToastEnable = false;


    public static void sendMLTLog(Context context, String featureName) {
        sendMLTLog(context, featureName, null, null);
    }

    public static void sendMLTLog(Context context, String featureName, Integer featureNum) {
        sendMLTLog(context, featureName, featureNum, null);
    }

    public static void sendMLTLog(Context context, String featureName, String featureString) {
        sendMLTLog(context, featureName, null, featureString);
    }

    /**
     * Each extra is added only when its argument is non-null; e.g. (context, FMRADIO_SOUND, 1,
     * null) sends feature_name and extend_integer=1 but no extend_text. The builder text is used
     * only for the toast.
     */
    public static void sendMLTLog(Context context, String featureName, Integer realTimes, String extendedText) {
        // isSupportMLTLog returns true, so this gate never stops a call.
        if(!isSupportMLTLog())
            return;

        Intent intent = getMLTLogIntent(context);
        if(intent != null) {
            StringBuilder builder = new StringBuilder();
            if(featureName != null) {
                builder.append("feature name : " + featureName);
                intent.putExtra(MLT_LOGGING_INTENT_FEATURE_NAME, featureName);
            }
            if(realTimes != null) {
                builder.append("/ extend integer : " + realTimes.intValue());
                intent.putExtra(MLT_LOGGING_INTENT_EXTEND_INTEGER, realTimes.intValue());
            }
            if(extendedText != null) {
                builder.append("/ extend text : " + extendedText);
                intent.putExtra(MLT_LOGGING_INTENT_EXTEND_TEXT, extendedText);
            }
            if(sToastEnable)
                Toast.makeText(context, builder.toString(), Toast.LENGTH_SHORT).show();
            // The intent is pinned to the logging package by getMLTLogIntent; when that returns
            // null, nothing is sent and only a warning is logged.
            context.startService(intent);
        }
        else
            FMLog.w(TAG, "Package name or App Name is null.");
    }

    private static Intent getMLTLogIntent(Context context) {
        Intent intent = new Intent(MLT_LOGGING_INTENT_ACTION);
        // The lookup runs only while both cached names are null. If the package name is found but
        // the label lookup fails, sPkgName stays set, the lookup is not tried again, and every
        // later call returns null.
        if(sPkgName == null && sAppName == null) {
            PackageManager pm = context.getPackageManager();

            sPkgName = context.getPackageName();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(sPkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Falls back to null when getApplicationInfo threw, which makes the check below return
            // null.
            sAppName = (String) (ai != null ? pm.getApplicationLabel(ai) : null);
        }
        if(sPkgName == null || sAppName == null)
            return null;

        intent.setPackage("com.lge.mlt");
        intent.putExtra(MLT_LOGGING_INTENT_PKG_NAME, sPkgName);
        intent.putExtra(MLT_LOGGING_INTENT_APP_NAME, sAppName);
        return intent;
    }

    private static boolean isSupportMLTLog() {
        return true;
    }

    /**
     * Positions 0 to 4 map to Off, 5, 10, 30 and 60; e.g. position 3 logs FMRadio_Timer with
     * extend text "30". Any other position logs nothing.
     */
    public static void sendMLTLogAutoStopTimer(Context context, int position) {
        switch (position) {
            case 0:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_AUTO_STOP, MLTLog.FMRADIO_MENU_AUTO_STOP_OFF);
                break;
            case 1:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_AUTO_STOP, MLTLog.FMRADIO_MENU_AUTO_STOP_5MIN);
                break;
            case 2:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_AUTO_STOP, MLTLog.FMRADIO_MENU_AUTO_STOP_10MIN);
                break;
            case 3:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_AUTO_STOP, MLTLog.FMRADIO_MENU_AUTO_STOP_30MIN);
                break;
            case 4:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_AUTO_STOP, MLTLog.FMRADIO_MENU_AUTO_STOP_60MIN);
                break;
        }
    }

    /**
     * Position 0 logs Internal and position 1 logs External; any other position logs nothing.
     */
    public static void sendMLTLogStorage(Context context, int position) {
        switch (position) {
            case 0:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_RECORDING_STORAGE, MLTLog.FMRADIO_EXTEND_RECORDING_STORAGE_INTERNAL);
                break;
            case 1:
                MLTLog.sendMLTLog(context, MLTLog.FMRADIO_MENU_RECORDING_STORAGE, MLTLog.FMRADIO_EXTEND_RECORDING_STORAGE_EXTERNAL);
                break;
        }
    }
}
