package com.lge;

/**
 * Stand-in for the device maker's framework resources, so the app runs on a host; not the real
 * ones. Each id points at a platform resource that serves the same use.
 */
public final class R {

    public static final class style {
        /** Light floating dialog theme, used by the volume dialog. */
        public static final int Theme_LGE_White_Translucent =
                android.R.style.Theme_Material_Light_Dialog;
    }
}
