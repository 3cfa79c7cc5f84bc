/*
 * Keeps text from growing or shrinking past set limits when the system font scale changes. Each
 * constructor first sets the limits: the maximum scale defaults to 1.1 and the minimum to 0.1, and
 * the styled attributes can override either one. Each constructor then calls initTextSize. That
 * call undoes the system scale and applies the nearest limit, but only when the current scale is
 * outside the range. The size is set once, when the view is built.
 */
package com.lge.fmradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontScaleLimitTextView extends TextView {
    public static final float DEFAULT_FONT_SCALE_MAX = 1.1f;
    public static final float DEFAULT_FONT_SCALE_MIN = 0.1f;

    private float mFontScaleMax = DEFAULT_FONT_SCALE_MAX;
    private float mFontScaleMin = DEFAULT_FONT_SCALE_MIN;

    public FontScaleLimitTextView(Context context) {
        super(context);
        initTextSize(context);
    }

    public FontScaleLimitTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                    .FontScaleLimitTextView);
            if (typedArray != null) {
                // The maximum is read from index 0 of the styleable and the minimum from index 1.
                // If an attribute is absent, its default is kept.
                mFontScaleMax = typedArray.getFloat(0,
                        DEFAULT_FONT_SCALE_MAX);
                mFontScaleMin = typedArray.getFloat(1,
                        DEFAULT_FONT_SCALE_MIN);
                // The TypedArray is recycled only after both values have been read.
                typedArray.recycle();
            }
        }
        initTextSize(context);
    }

    public FontScaleLimitTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                    .FontScaleLimitTextView);
            if (typedArray != null) {
                mFontScaleMax = typedArray.getFloat(0,
                        DEFAULT_FONT_SCALE_MAX);
                mFontScaleMin = typedArray.getFloat(1,
                        DEFAULT_FONT_SCALE_MIN);
                typedArray.recycle();
            }
        }
        initTextSize(context);
    }

    public FontScaleLimitTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                    .FontScaleLimitTextView);
            if (typedArray != null) {
                mFontScaleMax = typedArray.getFloat(0,
                        DEFAULT_FONT_SCALE_MAX);
                mFontScaleMin = typedArray.getFloat(1,
                        DEFAULT_FONT_SCALE_MIN);
                typedArray.recycle();
            }
        }
        initTextSize(context);
    }

    /**
     * Scales the current size, so each call rescales it again. For example, at a font scale of 1.3
     * a 26px size becomes 26 / 1.3 × 1.1 = 22px, and a second call would make it about 18.6px. A
     * scale inside the range leaves the size unchanged.
     */
    public void initTextSize(Context context) {
        float nowFontScale = context.getResources().getConfiguration().fontScale;
        float textSize = getTextSize();
        if (nowFontScale > mFontScaleMax) {
            // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
            // it a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / nowFontScale * mFontScaleMax);
        } else if (nowFontScale < mFontScaleMin) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / nowFontScale * mFontScaleMin);
        }
    }
}
