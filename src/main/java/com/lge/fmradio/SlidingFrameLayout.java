/*
 * Frame layout that exposes an xFraction property, its position as a fraction of its own width, so
 * a property animator can slide it by whole widths. With width 400 and left 0, fraction -1 sets x
 * to -400, or to 400 when right-to-left support is on; at zero width the value parks at -10000.
 */
package com.lge.fmradio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lge.fmradio.util.Conveniences;

public class SlidingFrameLayout extends FrameLayout {

    public SlidingFrameLayout(Context context) {
        super(context);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Getter/setter for the x position as a fraction of the width
    public float getXFraction() {
        final int width = getWidth();
        return width == 0 ? -10000 : getX() / width;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        setX(Conveniences.isR2LSupport() ? (width > 0 ? getLeft() - (xFraction * width) : -10000)
                : (width > 0 ? (xFraction * width) + getLeft() : -10000));
    }
}
