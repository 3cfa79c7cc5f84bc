package android.security;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for a platform key store class that the API 35 framework does not have, of which the
 * app only uses the running application's context, so the app runs on a host; not the real one.
 */
public class KeyStore {

    private KeyStore() {
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
