package com.lge.fmradio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ListItemView extends LinearLayout {
    public static final String HEIGHT_FRACTION = "heightFraction";

    private int mBaseHeight;
    private float mHeightFraction = 1.0f;

    public ListItemView(Context context) {
        super(context);
        mBaseHeight = 0;
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the full measured height so onDraw can tell how far the view was shrunk.
        mBaseHeight = getMeasuredHeight();
        // Fraction 1 keeps the exact height. Otherwise e.g. 100px at 0.6 reports 60px.
        int usedHeight = mHeightFraction != 1.0f
                ? Math.round(getMeasuredHeight() * mHeightFraction) : getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), usedHeight);
    }

    /**
     * Sets the fraction of the height of this view that will be the visible height. This will
     * trigger a re-layout of the view.
     *
     * @param heightFraction the fraction of the height of this view that should be considered
     *                       when the view is laid out.
     */
    public void setHeightFraction(float heightFraction) {
        mHeightFraction = heightFraction;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int differenceBeforeScale = getHeight() - mBaseHeight;
        // When laid out shorter than measured, content shifts up by the shortfall so its bottom
        // stays visible.
        if (differenceBeforeScale < 0) {
            canvas.translate(0, differenceBeforeScale);
        } else if (mHeightFraction < 1) {
            // Shifts up by height * (1 - fraction), e.g. -40px for 100px at 0.6.
            canvas.translate(0, getHeight() * mHeightFraction - getHeight());
        }
    }
}
