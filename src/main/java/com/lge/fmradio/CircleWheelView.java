/*
 * Turns drags and taps on a round tuning wheel into FM frequencies and rotates the wheel image to
 * match. Touch points become vectors from the center given by setCenterPointerX/Y, with y flipped
 * so that up is positive, and points closer to the center than innerCorrectDegree are ignored. A
 * drag starts with setInitPointer, continues through updateOnTouch, which rotates the image to
 * movingFreq, and ends with updateAfterTouchDetach, which either commits the result or treats a
 * tiny movement as a tap. changeFreqToDegree and calFreq convert between angles and frequencies:
 * standardFreq sits at angle 0, and each 0.1 MHz step (10 units) turns the wheel degreePerFreq
 * tenths of a degree.
 */
package com.lge.fmradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;

import java.util.Locale;

public class CircleWheelView extends LinearLayout {
    public static String T = CircleWheelView.class.getSimpleName();

    private Context mContext;
    private ImageView circleWheelBtn;

    private int recentPointerX;
    private int recentPointerY;

    private int centerPointerX = 0;
    private int centerPointerY = 0;

    /**
     * Anchor vector for the current drag, relative to the center. updateOnTouch measures the angle
     * from it and moves it forward after each large sweep.
     */
    private int initPointerX;
    private int initPointerY;

    private int currentFreq;
    /**
     * movingFreq follows the finger during a drag, while currentFreq holds the last committed
     * value that calMovingFreq measures from. The two differ only until a re-anchor, a tap or the
     * release.
     */
    private int movingFreq;
    /**
     * Set only once the drag has an anchor outside the inner zone. Until then, updateOnTouch only
     * records an anchor.
     */
    private boolean isSetInitPointer = false;
    private int innerCorrectDegree = 80;
    private FmRadio fmradio;

    private boolean mIsCountryJP = DeviceStatusCheckUtil.isCountryJP();
    private static final int STANDARD_CIRCLE_WHEEL_FREQ = 9700;
    private static final int STANDARD_CIRCLE_WHEEL_FREQ_JP = 9150;
    private static final int DEGREE_PER_1_FREQ = 12;
    private static final int DEGREE_PER_1_FREQ_JP = 8;

    private int minFreq;
    private int maxFreq;
    private int standardFreq;
    private int degreePerFreq;

    int max_icon_size;

    private Drawable mWheelDrawable;
    private Bitmap mWheelBitmap;
    float density;

    public CircleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        currentFreq = mIsCountryJP ? 7600 : 8750;
        movingFreq = currentFreq;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.v4_circle_wheel_area, this);

        // The application context must implement RadioInterface here and FreqInterface below, or
        // these casts throw.
        fmradio = ((RadioInterface) mContext.getApplicationContext()).getFmRadio();
        circleWheelBtn = (ImageView) findViewById(R.id.v4_circle_wheel_tuner);

        // Must update freq, otherwise on boot up, cyclewheel always begins at 87.5MHz not really current freq.
        currentFreq = fmradio.currentFrequency();

        // The resource value replaces the default of 80 before any touch is handled.
        innerCorrectDegree = mContext.getResources().getInteger(R.integer.inner_correct_degree);

        //Creating wheelbitmap for drawing updated image on circle wheel on power on.
        mWheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fm_radio_wheel);
        mWheelDrawable = mContext.getResources().getDrawable(R.drawable.fm_radio_wheel, null);
        density = mContext.getResources().getDisplayMetrics().density;

        // These two constants must stay consistent with the fixed wrap thresholds in calFreq.
        if (mIsCountryJP) {
            standardFreq = STANDARD_CIRCLE_WHEEL_FREQ_JP;
            degreePerFreq = DEGREE_PER_1_FREQ_JP;
        } else {
            standardFreq = STANDARD_CIRCLE_WHEEL_FREQ;
            degreePerFreq = DEGREE_PER_1_FREQ;
        }
        minFreq = ((FreqInterface) mContext.getApplicationContext()).getFreqMin();
        maxFreq = ((FreqInterface) mContext.getApplicationContext()).getFreqMax();

    }

    public void setCenterPointerX(int x) {
        centerPointerX = x;
    }

    public void setCenterPointerY(int y) {
        centerPointerY = y;
    }

    /**
     * Resets the drag: the base frequency is taken from the radio, and a touch that starts inside
     * the inner zone leaves the drag unarmed, so updateOnTouch will anchor at the first point
     * outside it.
     */
    public void setInitPointer(int x, int y) {
        isSetInitPointer = false;
        movingFreq = fmradio.currentFrequency();
        initPointerX = x - centerPointerX;
        initPointerY = -1 * (y - centerPointerY);

        if (!isInnerPointer(initPointerX, initPointerY)) {
            isSetInitPointer = true;
        }
    }

    /**
     * Compares the Euclidean distance from the center with innerCorrectDegree, so the value acts
     * as a radius in pixels.
     */
    private boolean isInnerPointer(int pointerX, int pointerY) {
        double distance = Math.pow((pointerX * pointerX + pointerY * pointerY), 0.5);

        return distance < innerCorrectDegree;
    }

    public int updateAfterTouchDetach(int x, int y) {
        FMLog.d(T, "updateAfterTouchDetach() : " + movingFreq);
        // A net change below 20 units (0.2 MHz) counts as a tap. The wheel then jumps to the
        // touched angle, and that path makes no accessibility announcement.
        if (Math.abs(fmradio.currentFrequency() - movingFreq) < 20) {
            return updateOnClick(x, y);
        } else {
            currentFreq = movingFreq;
        }
        announceNoContentsTalkBack(mContext);
        return currentFreq;
    }

    public void updateOnTouch(int x, int y) {
        recentPointerX = x - centerPointerX;
        recentPointerY = -1 * (y - centerPointerY);

        if (isInnerPointer(recentPointerX, recentPointerY)) {
            return;
        }

        // Inner points already returned above, so this test depends only on isSetInitPointer.
        if ((!isInnerPointer(recentPointerX, recentPointerY) && isSetInitPointer) || isSetInitPointer) {

            float degree = calInnerProductDegree(initPointerX, initPointerY, recentPointerX, recentPointerY);
            boolean isPositive = calCrossProduct(initPointerX, initPointerY, recentPointerX, recentPointerY);

            // The wheel turns at 0.6 times the finger's angle. For example, a 50°
            // counter-clockwise sweep gives 360 - 30 = 330, which calFreq adds modulo 360, so it
            // acts as -30°.
            float rotateDegree;
            if (isPositive) {
                rotateDegree = (float) (degree * 0.6);
            } else {
                rotateDegree = 360.0f - (float) (degree * 0.6);
            }

            movingFreq = calMovingFreq(rotateDegree, isPositive);

            circleWheelBtn.setRotation(changeFreqToDegree(movingFreq));

            // acos only yields 0–180°, so the anchor moves forward after each sweep past 60°.
            // currentFreq is committed at the same moment, so later angles add to it and long or
            // full-circle drags keep counting.
            if (degree > 60) {
                initPointerX = recentPointerX;
                initPointerY = recentPointerY;

                currentFreq = movingFreq;
            }
        } else {
            isSetInitPointer = true;
            initPointerX = recentPointerX;
            initPointerY = recentPointerY;
        }

    }

    /**
     * Announces the committed frequency with one decimal in English digits, so 9750 is spoken as
     * "97.5" between the two string resources.
     */
    private void announceNoContentsTalkBack(Context context) {

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
            if (accessibilityEvent != null) {
                accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                accessibilityEvent.getText().add(getResources().getString(R.string.accessibility_current_frequency)
                        + String.format(Locale.ENGLISH, "%.1f", (float) currentFreq / 100.0)
                        + getResources().getString(R.string.accessibility_megahertz));
                accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
            }
        }
    }

    /**
     * A tap sets the frequency directly: the angle is measured clockwise from straight up, the up
     * vector being (0, centerPointerY/2), and calFreq maps it from standardFreq without the 0.6
     * drag scaling.
     */
    private int updateOnClick(int x, int y) {
        FMLog.d(T, "updateOnClick()");
        int centerViewX = 0;
        int centerViewY = centerPointerY / 2;
        int pointerX = x - centerPointerX;
        int pointerY = -1 * (y - centerPointerY);

        if (isInnerPointer(pointerX, pointerY)) {
            return fmradio.currentFrequency();
        }

        float degree = calInnerProductDegree(centerViewX, centerViewY, pointerX, pointerY);
        boolean isPositive = calCrossProduct(centerViewX, centerViewY, pointerX, pointerY);

        if (!isPositive) {
            degree = 360 - degree;
        }

        movingFreq = calFreq(standardFreq, degree, isPositive);

        circleWheelBtn.setRotation(changeFreqToDegree(movingFreq));
        currentFreq = movingFreq;

        return currentFreq;
    }

    public void powerOn() {
        updateCircleWheel(fmradio.currentFrequency());
    }

    public void powerOff() {
        FMLog.v(T, "powerOff");
        // Resource id 0 clears the wheel image before the view is hidden.
        circleWheelBtn.setImageResource(0);
        circleWheelBtn.setVisibility(View.GONE);
    }

    public void updateCircleWheel(int freq) {
        FMLog.v(T, "updateCircleWheel freq : " + freq);
        // A frequency outside [minFreq, maxFreq] is ignored, and the wheel is redrawn at the
        // previous currentFreq.
        if (freq < minFreq || freq > maxFreq) {
            // use currentFreq
        } else {
            currentFreq = freq;
        }
        if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
            circleWheelBtn.setVisibility(View.VISIBLE);
            circleWheelBtn.setImageDrawable(DeviceStatusCheckUtil.updatePowerButtonLayout(mContext, mWheelDrawable, mWheelBitmap));
            circleWheelBtn.setRotation(changeFreqToDegree(currentFreq));
        } else {
            circleWheelBtn.setVisibility(View.GONE);
        }
    }

    public int getMovingFreq() {
        return movingFreq;
    }

    private int calMovingFreq(float degree, boolean isPositive) {
        return calFreq(currentFreq, degree, isPositive);
    }

    /**
     * Adds the turn to baseFreq's angle, wraps it to 0–360 in tenths of a degree, then maps the
     * arc from 0 to 132° upward from standardFreq and the arc from thresholdDegree up to 360°
     * upward from minFreq.
     */
    private int calFreq(int baseFreq, float degree, boolean isPositive) {
        degree = (int) ((degree + changeFreqToDegree(baseFreq)) * 10) % 3600;
        degree = degree / 10;

        float degreePerStep = degreePerFreq / 10.0f;
        int resultFreq = minFreq;
        // Degree at which the wheel wraps around to the minimum frequency
        int thresholdDegree = 0;
        if (mIsCountryJP) {
            // Both thresholds equal changeFreqToDegree of the constructor defaults: 7600 gives 360
            // - 1550*8/100 = 236, and 8750 gives 246.
            thresholdDegree = 236;
        } else {
            thresholdDegree = 246;
        }
        // For example, outside JP a 30.5° angle gives (int)(30.5/1.2) = 25 steps, so 9700 + 250 =
        // 9950. At 132° both regions reach 10800: 110 steps of 1.2° or 165 steps of 0.8°.
        if (degree <= 132) {
            resultFreq = standardFreq + ((int) (degree / degreePerStep)) * 10;
        } else if (degree >= thresholdDegree) {
            // For example, with minFreq 8750, 330° gives (3300 - 2460)/12*10 = 700, so the result
            // is 9450, the same as turning 30° back from 9700.
            resultFreq = minFreq + ((int) (((degree * 10) - (thresholdDegree * 10)) / degreePerFreq * 10.0f));
        } else {
            // Between the two arcs, a clockwise turn pins the result to maxFreq; otherwise it
            // stays at minFreq.
            if (isPositive) {
                resultFreq = maxFreq;
            }
        }
        // Rounds down to a whole 0.1 MHz, so 8783 becomes 8780.
        return resultFreq - (resultFreq % 10);
    }

    /**
     * Keeps the fraction of a degree: 9750 gives 50*12/100 = 6, 9710 gives 1.2, and 8750 gives 360
     * - 114 = 246.
     */
    private float changeFreqToDegree(int freq) {
        if (freq >= standardFreq) {
            return (freq - standardFreq) * degreePerFreq / 100.0f;
        } else {
            return (360 - ((standardFreq - freq) * degreePerFreq) / 100.0f);
        }
    }

    /**
     * Angle between two vectors from the dot product, in degrees, rounded down to a whole step.
     * Outside JP, 45.3° becomes 453/12 = 37 steps, times 1.2, giving 44.4°.
     */
    private float calInnerProductDegree(int fromX, int fromY, int toX, int toY) {
        double innerProduct = fromX * toX + fromY * toY;
        double abFrom = Math.pow((fromX * fromX + fromY * fromY), 0.5);
        double abTo = Math.pow((toX * toX + toY * toY), 0.5);
        double cos = innerProduct / (abFrom * abTo);

        // Floating-point rounding can push the ratio slightly past ±1, and acos would then return
        // NaN.
        if (cos > 1) {
            cos = 1;
        } else if (cos < -1) {
            cos = -1;
        }

        double degree = Math.acos(cos) * 180 / Math.PI;
        return (int) (degree * 10) / degreePerFreq * (degreePerFreq / 10.0f);
    }

    //isPositive(+) : Clock wise
    private boolean calCrossProduct(int fromX, int fromY, int toX, int toY) {
        // With y pointing up, a negative z-component of the cross product means the turn from the
        // first vector to the second is clockwise. Collinear vectors give false.
        return (((fromX * toY) - (fromY * toX)) < 0);
    }
}
