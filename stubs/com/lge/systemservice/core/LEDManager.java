package com.lge.systemservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device maker's LED service, so the app runs on a host; not the real one. The
 * host has no LED: it keeps the patterns started per package and id until they are stopped.
 */
public class LEDManager {
    private static LEDManager sInstance;

    private final Map<String, LGLedRecord> mPlaying = new HashMap<String, LGLedRecord>();

    private LEDManager() {
    }

    static synchronized LEDManager getInstance() {
        if (sInstance == null) {
            sInstance = new LEDManager();
        }
        return sInstance;
    }

    public synchronized void startPattern(String packageName, int id, LGLedRecord record) {
        mPlaying.put(packageName + "/" + id, record);
    }

    public synchronized void stopPattern(String packageName, int id) {
        mPlaying.remove(packageName + "/" + id);
    }
}
