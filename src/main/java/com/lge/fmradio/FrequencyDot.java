/*
 * Draws one vertical marker bar at a frequency's position on a dial. setDisplay turns the
 * frequency into tenths of a MHz above 87.5. onSizeChanged turns the view width into a start
 * offset and a pixel step for each tenth. onDraw combines the two and paints a blurred black
 * shadow, then the coloured bar, in the same rectangle.
 */
package com.lge.fmradio;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lge.fmradio.util.DeviceStatusCheckUtil;

class FrequencyDot extends View {
    final float RECTSIZE = 4;
    float mnX = 0;
    float startFrequency = 87.5f;
    Paint dotLinePaint;
    Paint dotOuterPaint;
    private int dotColor;
    Context mContext;

    public FrequencyDot(Context context) {
        this(context, null);
    }

    public FrequencyDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotColor = getResources().getColor(R.color.frequencyViewDotColor, null);
        mContext = context;
        dotLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotLinePaint.setColor(dotColor);

        // Blurred black shadow drawn beneath the dot
        dotOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotOuterPaint.setMaskFilter( new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        dotOuterPaint.setARGB(255,0,0,0);
    }

    void setDisplay(float frequency, float density) {
        // For example, 98.1 MHz gives (98.1 − 87.5) × 10 = 106 steps.
        mnX = (frequency - startFrequency) * 10;
        this.density = density;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        width = newWidth;
        height = newHeight;
        // The width minus the marker width is split into 21 segments of 10 steps each. For
        // example, a 500px width at density 3 gives (500 − 12) / 21 ≈ 23.24px per segment and
        // about 2.32px per step.
        float segmentWidth = (width - getRectSize()) / 21;
       start = segmentWidth / 2f + 1;
        unit = segmentWidth / 10;

    }

    float start, unit, height, density, width;

    public float getRectSize() {
        // The marker width is 4dp converted to pixels.
        return RECTSIZE * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = start + mnX * unit;
        float val = 2.4f;
        // The bar is density × val × 10 pixels tall: normally 24dp, 7.5dp when the view is shorter
        // than 40dp, and 39dp on 12-key devices.
        if (height - density * 40 < 0) val = 0.75f;
        if(DeviceStatusCheckUtil.is12KeySupported(mContext)){
            val = 3.9f;
            // The orange colour replaces the resource colour on the paint, so it remains for every
            // later draw.
            dotLinePaint.setARGB(255,242,101,34);
        }
        // The rectangle runs from half a marker width left of x to a quarter width right of it.
        // The shadow is drawn first so the bar covers it.
        canvas.drawRect(x - getRectSize() / 2, height - (density * val * 10), x + getRectSize() / 4,
                height, dotOuterPaint);

        canvas.drawRect(x - getRectSize() / 2, height - (density * val * 10), x + getRectSize() / 4,
                height, dotLinePaint);

        super.onDraw(canvas);
    }

}
