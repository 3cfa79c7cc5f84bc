/*
 * Turns headset hook presses into radio commands sent as intents to FMRadioCommanderService. A
 * press while the radio is off sends power_on at once. A press while it is on arms a 300 ms timer.
 * A second press inside that window cancels the timer and seeks forward unless scanning or
 * recording. Otherwise the timer's runnable sends power_off. mDoubleClick carries this armed state
 * between the two paths.
 */
package com.lge.fmradio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.record.Record;

public class FmRadioHookKey {
    private static final String TAG = "FmRadioHookKey";
    private static final int HOOK_KEY_DOUBLE_PRESSED = 300; //milliseconds

    private Context mContext;
    public boolean mDoubleClick = false;
    private Handler mHandler = new Handler();
    private FmRadio mFmradio = null;
    private Record mRecord = null;

    public FmRadioHookKey(Context context) {
        mContext = context;
        mFmradio = ((RadioInterface) mContext).getFmRadio();
        // The context must implement both RadioInterface and RecordingInterface.
        mRecord = ((RecordingInterface) mContext).getRecord();
    }

    Runnable mHookRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDoubleClick) { //received hook single click only
                mHandler.removeCallbacks(mHookRunnable);

                //power off
                sendIntent("headset_hook", "power_off");

                mDoubleClick = false;
            }
        }
    };

    public boolean onHookKeyButtonEvent() {
        // A true flag means a first press is pending, so this press counts as the second one.
        if (mDoubleClick) {
            mHandler.removeCallbacks(mHookRunnable);

            // The double press is still consumed while scanning or recording; it just sends
            // nothing.
            if(!mFmradio.isScanning() && !mRecord.isRecording()) {
                //seek up
                sendIntent("headset_hook", "seek_forward");
            }

            mDoubleClick = false;
        } else {
            if (mFmradio.isOn()) {//Power ON
                mDoubleClick = true;
                mHandler.postDelayed(mHookRunnable, HOOK_KEY_DOUBLE_PRESSED);
            } else {//Power OFF
                sendIntent("headset_hook", "power_on");
            }
        }
        // The event is always reported as handled, whichever branch ran.
        return true;
    }

    private void sendIntent(String cause, String request) {
        // Each command is an explicit service intent whose cause and request extras tell the
        // service what to do.
        Intent intent = new Intent(mContext, FMRadioCommanderService.class);
        intent.setPackage("com.lge.fmradio");
        intent.putExtra("cause", cause);
        intent.putExtra("request", request);
        Log.v(TAG, "cause =" + cause + " request = " + request);
        mContext.startService(intent);
    }
}
