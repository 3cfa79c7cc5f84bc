package com.lge.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lge.fmradio.util.FMLog;

/**
 * Shown when another app asks the radio to stop while this app is not on top: the radio is
 * switched off and the user is told so, until OK closes the popup.
 */
public class RadioOffPopUp extends Activity {
    private static final String T = RadioOffPopUp.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FMLog.i(T, "onCreate()");
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("com.lge.fmradio.command.fmradioservice");
        intent.putExtra("request", "power_off");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        new AlertDialog.Builder(this)
                .setMessage(R.string.radio_off_title)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
