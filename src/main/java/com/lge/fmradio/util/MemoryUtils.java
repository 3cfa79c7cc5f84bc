/*
 * Walks a view tree depth first: each view's background loses its drawable callback and each
 * ImageView loses its drawable. Each ViewGroup is emptied after its children are handled.
 */
package com.lge.fmradio.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Drops the references a destroyed screen's views keep, so its drawables and listeners can be
 * collected.
 */
public class MemoryUtils {
    private MemoryUtils() {
    }

    public static void releaseViews(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // AdapterView is skipped, because AdapterView throws on removeAllViews and its adapter
        // owns its children.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViews(group.getChildAt(i));
            }
            // Removal comes after the loop, since removing first would leave no children for the
            // loop to release.
            group.removeAllViews();
        }
    }
}
