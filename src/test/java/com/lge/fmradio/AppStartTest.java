/*
 * With no station list set and a headset plugged in, checks that a plain launch ends on
 * FmRadioActivity with the radio on, showing 87.5, the low edge of the band.
 */
package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Clears the process-wide statics, so the next test's application starts from nothing.
     */
    @After
    public void endProcess() {
        AppRun.endProcess();
    }

    @Test
    public void launcherOpensMainScreenWithRadioOn() {
        AppRun run = new AppRun().plugHeadset(true).start();

        assertTrue(run.screen instanceof FmRadioActivity);
        assertTrue(((RadioInterface) run.app).getFmRadio().isOn());
        assertEquals("87.5", ((TextView) run.screen.findViewById(R.id.digit)).getText().toString());
    }
}
