/*
 * Wraps android.util.Log so every message gets the fixed LOG_TAG in front of the caller's tag and
 * a "[file:line:method()] " prefix taken from the stack. Verbose, debug and info output depend on
 * a system property read once at class load; w and e always log.
 */
package com.lge.fmradio.util;

import android.os.SystemProperties;
import android.util.Log;

public class FMLog {
    private static final String LOG_TAG = "[LGFMRadio]";
    private static boolean sIsLogEnable = false;
    /**
     * Frame 0 is prefix, frame 1 is the public log method, frame 2 its caller; prefix must be
     * called directly from those methods or the wrong frame is reported.
     */
    private static final int REAL_METHOD_POS = 2;

    static {
        /*
        To turn on/off Log, change value in build.prop
        #persist.vendor.lge.service.main.enable=0 --> log disable
        #persist.vendor.lge.service.main.enable=1 --> log enable
        */
        sIsLogEnable = SystemProperties.getInt("persist.vendor.lge.service.main.enable", 1) != 0;
        Log.i(LOG_TAG,"logServiceEnable 0 is log disable => logServiceEnable value : " + sIsLogEnable);
    }

    /**
     * Declared after the static block, so it copies the value the block computed, and it is fixed
     * for the rest of the process.
     */
    private static final boolean ENABLE_LOG = sIsLogEnable;


    private static String prefix() {
        StackTraceElement stackTrace = new Throwable().getStackTrace()[REAL_METHOD_POS];
        String className = stackTrace.getFileName() + ":";
        String line = Integer.toString(stackTrace.getLineNumber()) + ":";
        String methodName = stackTrace.getMethodName() + "()] ";
        return "[" + className + line + methodName;
    }

    public static void v(String tag, String msg) {
        if (ENABLE_LOG) {
            String logMsg = prefix() + msg;
            Log.v(LOG_TAG + tag, logMsg);
        }
    }

    public static void d(String tag, String msg) {
        if (ENABLE_LOG) {
            String logMsg = prefix() + msg;
            Log.d(LOG_TAG + tag, logMsg);
        }
    }

    public static void i(String tag, String msg) {
        if (ENABLE_LOG) {
            String logMsg = prefix() + msg;
            Log.i(LOG_TAG + tag, logMsg);
        }
    }

    /**
     * w and e ignore ENABLE_LOG, so warnings and errors appear even when the property is 0.
     */
    public static void w(String tag, String msg) {
        String logMsg = prefix() + msg;
        Log.w(LOG_TAG + tag, logMsg);
    }

    public static void e(String tag, String msg) {
        String logMsg = prefix() + msg;
        Log.e(LOG_TAG + tag, logMsg);
    }

}
