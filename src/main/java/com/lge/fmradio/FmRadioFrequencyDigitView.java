/*
 * Draws an FM frequency as four image digits and a dot. The constructor inflates the layout, reads
 * the current frequency from the application's radio and starts in the dimmed off look. powerOn
 * and setFrequency redraw the digits from the stored frequency, while powerOff swaps every digit
 * for the off-mode image without changing that frequency.
 */
package com.lge.fmradio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;

public class FmRadioFrequencyDigitView extends LinearLayout {

    private int frequency;
    private Context mContext = null;
    private ImageView digit01;
    private ImageView digit02;
    private ImageView digit03;
    private ImageView digit04;
    private ImageView digitDot;

    /**
     * Indices 0 to 9 are the digit images picked by the arithmetic below; index 10 repeats zero
     * and index 11 is the off-mode digit used by powerOff.
     */
    private int[] digitID = new int[] {
        R.drawable.fm_radio_number_00,
        R.drawable.fm_radio_number_01,
        R.drawable.fm_radio_number_02,
        R.drawable.fm_radio_number_03,
        R.drawable.fm_radio_number_04,
        R.drawable.fm_radio_number_05,
        R.drawable.fm_radio_number_06,
        R.drawable.fm_radio_number_07,
        R.drawable.fm_radio_number_08,
        R.drawable.fm_radio_number_09,
        R.drawable.fm_radio_number_00,
        R.drawable.fm_radio_number_offmode_00
    };
    private Drawable[] digitDrawable;

    /**
     * The application context must implement RadioInterface here and FreqInterface in
     * setFrequency, or the casts throw.
     */
    public FmRadioFrequencyDigitView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.frequency_digit_view, this);

        frequency = ((RadioInterface) mContext.getApplicationContext()).getFmRadio()
                .currentFrequency();
        digitDrawable = new Drawable[digitID.length];
        initializeDigitView();
    }

    /**
     * Must run after inflation so findViewById finds the children, and the drawables must be
     * cached before powerOff indexes entry 11.
     */
    private void initializeDigitView() {
        for (int i = 0; i < digitID.length; i++) {
            digitDrawable[i] = getResources().getDrawable(digitID[i]);
        }
        digit01 = (ImageView) findViewById(R.id.digit_01);
        digit02 = (ImageView) findViewById(R.id.digit_02);
        digit03 = (ImageView) findViewById(R.id.digit_03);
        digit04 = (ImageView) findViewById(R.id.digit_04);
        digitDot = (ImageView) findViewById(R.id.digit_dot);

        digitDot.setImageResource(R.drawable.fm_radio_number_dot);
        powerOff();
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = ((FreqInterface) mContext.getApplicationContext()).getValidFreq(frequency);
        displayCurrentFrequency();
    }

    public void displayCurrentFrequency() {
        // The leading digit is always the 1 image; the check below only makes it visible or
        // invisible.
        digit01.setImageDrawable(digitDrawable[1]);
        if (frequency / 10000 == 0) {
            //set last digit01 as empty
            digit01.setVisibility(View.INVISIBLE);
        } else {
            digit01.setVisibility(View.VISIBLE);
        }
        // For 9850 these pick 9, 8 and 5 with digit01 hidden; for 10170 they pick 0, 1 and 7 with
        // digit01 shown. The units place is never drawn.
        digit02.setImageDrawable(digitDrawable[(frequency % 10000) / 1000]);
        digit03.setImageDrawable(digitDrawable[(frequency % 1000) / 100]);
        digit04.setImageDrawable(digitDrawable[(frequency % 100) / 10]);
    }

    public void powerOn() {
        displayCurrentFrequency();
        digitDot.setImageResource(R.drawable.fm_radio_number_dot);
    }

    /**
     * digit01 is made visible so all four off-mode digits show even when the last frequency hid
     * it.
     */
    public void powerOff() {
        digit01.setImageDrawable(digitDrawable[11]);
        digit02.setImageDrawable(digitDrawable[11]);
        digit03.setImageDrawable(digitDrawable[11]);
        digit04.setImageDrawable(digitDrawable[11]);
        digitDot.setImageResource(R.drawable.fm_radio_number_offmode_dot);
        digit01.setVisibility(View.VISIBLE);
    }
}
