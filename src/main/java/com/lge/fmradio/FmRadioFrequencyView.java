/*
 * Draws a frequency scale of tick marks and labels behind a FrequencyDot child that fills the
 * frame, and exposes setDisplay to move that dot. dispatchDraw paints the scale first and then
 * calls super, so the dot is always drawn on top. The public setVisibility override keeps the
 * frame visible and only shows or hides the dot. setRecordDim is the path that hides the whole
 * frame, and it also hides the dot while the radio is off, switching or the device is not ready.
 */
package com.lge.fmradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.DeviceStatusCheckUtil;

public class FmRadioFrequencyView extends FrameLayout {
    public static final int FREQ_UPDATE_TIME_BY_LONG_KEY = 40;
    Context mContext;
    float density;
    FrequencyDot dot = null;
    private int lineColor = getResources().getColor(R.color.frequencyViewLineColor, null);
    private int lineThinColor = getResources()
            .getColor(R.color.frequencyViewThinLineColor, null);
    private int textColor = getResources().getColor(R.color.frequencyViewTextColor, null);

    Paint linePaint;
    Paint textPaint;
    float frequencyText_size;
    Bitmap bitmap;
    String[] freqList;

    FmRadio fmradio;


    public FmRadioFrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The application context must implement RadioInterface or this cast throws.
        fmradio = ((RadioInterface) mContext.getApplicationContext()).getFmRadio();
        dot = new FrequencyDot(context, attrs);
        addView(dot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        density = getResources().getDisplayMetrics().density;

        //TextView를 그리기 위해
        float textSize = getResources().getDimensionPixelSize(R.dimen.point_ch_list);
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps strokes at least one pixel wide on low-density screens, where 1f * density would
        // fall below a pixel.
        if (density < 1.0f) {
            linePaint.setStrokeWidth(1f);
        } else {
            linePaint.setStrokeWidth(1f * density);
        }
        linePaint.setStyle(Paint.Style.STROKE);
        freqList = getResources().getStringArray(R.array.frequency_list);
    }

    public void setRecordDim(boolean ui_hide) {
        if (ui_hide) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(View.VISIBLE);
        }

        // Hides only the dot, on both the hide and show paths, so the scale can stay visible with
        // no position marker while the radio is unavailable.
        if (!fmradio.isOn() || fmradio.isSwitching() || DeviceStatusCheckUtil.getDeviceStatus(mContext) != DeviceStatusCheckUtil.DEVICE_READY) {
            dot.setVisibility(View.INVISIBLE);
        }
    }

    public void setDisplay(float frequency) {
        dot.setDisplay(frequency, density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        // There are 22 ticks (i = 2..23), so 21 gaps span the width minus the dot's rect; the last
        // tick lands at w - rectSize + 1.
        float tickGap = (w - dot.getRectSize()) / 21;
        float tickX = 1;

        // Scales all tick lengths: 66 when the view is shorter than 40dp, otherwise 77.44; at
        // density 2 and 66, a major tick is 24*2*66/88 = 36 px tall.
        float height = (h - 40 * density) < 0 ? 88f * 0.75f : 88f * 0.88f;

        for (int i = 2; i <= 23; i++) {
            // Labelled ticks are i = 5, 10, 15, 20, which read freqList[0..3], so the array needs
            // at least four entries.
            if (i % 5 == 0) {
                linePaint.setColor(lineColor);

                float y = h - 24f * density * height / 88f;

                canvas.drawLine(tickX, y, tickX, h, linePaint);

                textPaint.setColor(textColor);
                // Labels fade to alpha 80 while the radio is off or switching.
                if(!fmradio.isOn() || fmradio.isSwitching())
                    textPaint.setAlpha(80);
                else
                    textPaint.setAlpha(255);
                Rect textBounds = new Rect();
                textPaint.getTextBounds(freqList[i / 5 - 1], 0, freqList[i / 5 - 1].length(), textBounds);

                // Centres the label horizontally on its tick.
                int text_xOffset = textBounds.width() / 2;
                y = h - 33f * density * height / 88f;
                canvas.drawText(freqList[i / 5 - 1], tickX - text_xOffset, y, textPaint);

            } else {
                linePaint.setColor(lineThinColor);
                float y = h - 19f * density * height / 88f;
                canvas.drawLine(tickX, y, tickX, h, linePaint);
            }
            tickX += tickGap;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        // Callers cannot hide the frame this way; visibility goes only to the dot.
        super.setVisibility(View.VISIBLE);
        dot.setVisibility(visibility);
    }
}
