package com.lge.fmradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in for the device's vendor framework resources (package 0x02, which the app names
 * by number): each such drawable is a plain transparent placeholder. Set in
 * robolectric.properties, so every run and test has it.
 */
@Implements(Resources.class)
public class VendorResources extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected Drawable getDrawable(int id, Resources.Theme theme) {
        if ((id >>> 24) == 0x02) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
        return reflector(ResourcesReflector.class, real).getDrawable(id, theme);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        Drawable getDrawable(int id, Resources.Theme theme);
    }
}
