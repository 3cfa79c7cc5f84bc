/*
 * Short entry activity with no layout. It asks FMRadioCommanderService to power on and passes
 * along launch extras. It stores in default preferences whether the launch came from the widget.
 * It then opens the recording UI or the main radio UI in a new task and closes itself.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;

public class IntroActivity extends Activity {
    private static final String T = IntroActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FMLog.i(T, "onCreate()");
        super.onCreate(savedInstanceState);

        // The anonymous Intent subclass's initializer sets the service target and the power-on
        // request fields.
        Intent intent = new Intent() {
            {
                setClass(getApplicationContext(), FMRadioCommanderService.class);
                putExtra("cause", "intro_ui");
                putExtra("request", "power_on");
            }
        };

        Intent activityIntent = getIntent();
        if (null != activityIntent) {
            // 1000.0 is used as the "not supplied" value for both channel and rssi.
            float channel = activityIntent.getFloatExtra("channel", 1000.0f);
            float rssi = activityIntent.getFloatExtra("rssi", 1000.0f);

            boolean testmode = activityIntent.getBooleanExtra("testmode", false);
            // Only one extra is forwarded, in this order of precedence: testmode, then channel,
            // then rssi.
            if (testmode)
                intent.putExtra("testmode", true);
            else if (channel != 1000.0f)
                intent.putExtra("channel", channel);
            else if (rssi != 1000.0f)
                intent.putExtra("rssi", rssi);
        }

        // The service is started before the UI activity is launched.
        startService(intent);
        Class cls = FmRadioActivity.class;

        if (DeviceStatusCheckUtil.isRecordingUiEnable())
            cls = RecordActivity.class;

        final String lockScreenOffKey = "needToLockScreenOff";
        boolean isNeedToLockScreenOff =
                "true".equalsIgnoreCase(getIntent().getStringExtra(lockScreenOffKey));

        boolean isFromWidget = "fmradio_widget".equalsIgnoreCase(getIntent().getStringExtra
                ("cause"));

        // commit writes synchronously, so "fromLock" is stored before the next activity starts. A
        // launch not from the widget stores false.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean
                ("fromLock", isFromWidget).commit();

        try {
            // Launch the main activity without animation
            startActivity(new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                    Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (ActivityNotFoundException e) {
            // A missing activity is only logged, and finish still runs afterwards.
            FMLog.e(T, "Activity not found");
        }

        finish();
    }
}
