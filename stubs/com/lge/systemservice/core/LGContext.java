package com.lge.systemservice.core;

import android.content.Context;

/**
 * Stand-in for the device maker's system service context, so the app runs on a host; not the
 * real one. It offers only the LED service, under the name "emotionled".
 */
public class LGContext {
    private static final String LED_SERVICE = "emotionled";

    public LGContext(Context context) {
    }

    /** Returns null for a service the host does not have. */
    public Object getLGSystemService(String name) {
        if (LED_SERVICE.equals(name)) {
            return LEDManager.getInstance();
        }
        return null;
    }
}
