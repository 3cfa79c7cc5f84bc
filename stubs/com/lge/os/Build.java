package com.lge.os;

/**
 * Stand-in for the device maker's build information, so the app runs on a host; not the real
 * one.
 */
public class Build {

    private Build() {
    }

    public static class LGUI_VERSION {
        /** The maker's UI version as a two-digit number (93 for 9.3); the host has none: 0. */
        public static final int RELEASE = 0;
    }

    public static class VERSION {
        /** The OS release the device shipped with, e.g. "10" or "9.0"; here the running one. */
        public static final String ORIGINAL_RELEASE = android.os.Build.VERSION.RELEASE;
    }
}
