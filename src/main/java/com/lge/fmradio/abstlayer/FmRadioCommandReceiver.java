/*
 * Turns a power-on broadcast into an explicit start of the radio commander service and forwards
 * the incoming extras to it.
 */
package com.lge.fmradio.abstlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.fmradio.util.FMLog;

public class FmRadioCommandReceiver extends BroadcastReceiver {

    private final String TAG = "FmRadioCommandReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FMLog.d(TAG, "onReceive(" + intent + ")");
        if (intent == null) {
            return;
        }

        // The extras are copied before the action is checked; initial_frequency falls back to 0
        // when the broadcast lacks it.
        Intent startIntent = new Intent();
        startIntent.setClassName("com.lge.fmradio", "com.lge.fmradio.FMRadioCommanderService");
        startIntent.putExtra("initial_frequency", intent.getIntExtra("initial_frequency", 0));
        startIntent.putExtra("cause", intent.getStringExtra("cause"));
        startIntent.putExtra("request", intent.getStringExtra("request"));

        String action = intent.getAction();

        // Only this action starts the service, and its request extra is overwritten with power_on
        // whatever the sender supplied; any other action is ignored.
        if ("com.lge.fmradio.command.fmradioservice.on".equals(action)) {
            startIntent.putExtra("request", "power_on");
            context.startService(startIntent);
        }
    }
}
