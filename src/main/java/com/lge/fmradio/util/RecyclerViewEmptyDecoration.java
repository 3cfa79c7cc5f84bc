/*
 * Fills the part of a RecyclerView not covered by item views with the theme's foreground color.
 * The drawable is built once from the theme and repainted on every onDraw, which runs before the
 * items are drawn, so it sits beneath them.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewEmptyDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mEmpty;

    public RecyclerViewEmptyDecoration(Context context) {
        mEmpty = new ColorDrawable(getColorForeground(context));
    }

    private int getColorForeground(Context c) {
        final TypedArray styledAttributes = c.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.colorForeground });
        // Index 0 is the only requested attribute; a theme without it gives 0, a fully transparent
        // color. The array must be recycled after reading.
        final int color = styledAttributes.getColor(0, 0);
        styledAttributes.recycle();
        return color;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);

        final int childCount = parent.getChildCount();
        if (childCount <= 0) {
            mEmpty.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            mEmpty.draw(c);
        } else {
            // The last child's bottom marks where the items end; e.g. parent height 1000 and
            // bottom 700 fill 700 to 1000, while a bottom of 1000 or more fills nothing.
            View view = parent.getChildAt(childCount - 1);
            if (view != null) {
                final int h = parent.getHeight();
                final int b = view.getBottom();
                if (h - b > 0) {
                    mEmpty.setBounds(0, b, parent.getWidth(), parent.getHeight());
                    mEmpty.draw(c);
                }
            }
        }
    }
}
