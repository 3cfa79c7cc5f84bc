/*
 * Settings screen for the FM radio, built on PreferenceActivity, whose main item is the storage
 * choice. onCreate picks the preference layout from the OS major version and fills the storage
 * summary. It enables the item only when external storage exists. It then registers listeners for
 * preference changes and for media mount and unmount broadcasts. onStart registers a
 * Messenger-backed observer with the radio model and creates the hook key helper; onStop removes
 * the observer, so radio events reach this screen only while it is started. A radio-off event
 * closes the screen.
 */
package com.lge.fmradio;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.os.Build;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String T = "SettingsActivity";
    private FmRadio fmradio;
    private FmRadioHookKey hookKeyInstance = null;

    private Preference storage;
    /**
     * Receives radio model notifications; registered in onStart and removed in onStop.
     */
    private Messenger fmradioMessenger = new Messenger(new RadioResultHandler());

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FMLog.v(T, "onKeyUp(KeyCode=" + keyCode + ",event=" + event + ")");
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK: {
                // The headset hook key always goes to the hook key helper, and its result tells
                // whether the event was consumed. The helper is created in onStart, so it exists
                // before keys arrive.
                return hookKeyInstance.onHookKeyButtonEvent();
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // Play/pause is routed the same way only when this check passes; otherwise it
                // falls through to the default handling.
                if (DeviceStatusCheckUtil.isSupportHifiUsbDac()) {
                    return hookKeyInstance.onHookKeyButtonEvent();
                }
                break;
            }
            default: {
                break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        FMLog.v(T, "onStart");
        super.onStart();

        // Paired with the decrement in onStop so the shared counter tracks started screens.
        DeviceStatusCheckUtil.sActivityCount++;
        // fmradio is assigned in onCreate, which always runs before onStart.
        fmradio.addObserver(getClass().getSimpleName(), fmradioMessenger);
        this.hookKeyInstance = new FmRadioHookKey(getApplicationContext());
    }

    @Override
    protected void onStop() {
        FMLog.v(T, "onStop");
        super.onStop();

        fmradio.removeObserver(fmradioMessenger);
        DeviceStatusCheckUtil.sActivityCount--;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isOsVersion10OrHigher = false;
        String originalOsVersion = Build.VERSION.ORIGINAL_RELEASE;
        FMLog.v(T, "onCreate , originalOsVersion = " + originalOsVersion);
        // The first dot-separated part decides the layout: "10.0" gives 10 and selects the storage
        // layout, "9" gives 9 and selects the older one. A non-numeric first part makes parseInt
        // throw.
        String[] mainVersion = originalOsVersion.split("\\.");
        if (Integer.parseInt(mainVersion[0]) >= 10) {
            isOsVersion10OrHigher = true;
        }

        if (isOsVersion10OrHigher) {
            addPreferencesFromResource(R.xml.settings_storage_layout);
        } else {
            addPreferencesFromResource(R.xml.settings_layout);
        }
        this.storage = findPreference("storage");
        // Without external storage the stored choice is reset first, so the summary below names a
        // location that exists.
        if (!StorageUtil.isExternalAvailable(getApplicationContext())) {
            StorageUtil.initPref(getApplicationContext());
        }
        this.storage.setSummary(StorageUtil.getName(getApplicationContext()));
        this.storage.setOnPreferenceClickListener(this);

        enableActionBarTitle();

        // Disable storage menu if no external storage
        storage.setEnabled(StorageUtil.isExternalAvailable(getApplicationContext()));

        getPreferenceManager().getSharedPreferences().
        registerOnSharedPreferenceChangeListener(this);

        fmradio = ((RadioInterface)getApplicationContext()).getFmRadio();

        DeviceStatusCheckUtil.initScreenMode(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(sdcardReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        FMLog.v(T, "onDestroy");
        super.onDestroy();
        this.hookKeyInstance = null;
        unregisterReceiver(sdcardReceiver);
        // Balances the registrations made in onCreate so no listener outlives the activity.
        getPreferenceManager().getSharedPreferences().
        unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home closes the screen, and the item is still passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void enableActionBarTitle() {
        final ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        // This call replaces the whole flag set, leaving only home-as-up and the title on.
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("storage")) {
            this.displaySetStorageDialog();
        }
        // Returning false leaves the click unconsumed, so default preference handling still runs.
        return false;
    }

    private void displaySetStorageDialog() {
        FmAlertDialog fmAlertDialog = FmAlertDialog.newInstanceSetStorage();
        showDialogWithTag(fmAlertDialog, FmAlertDialog.class.getSimpleName());
    }

    private void showDialogWithTag(DialogFragment dialog, String tag) {
        // A dialog already shown under this tag blocks a second copy on repeated clicks.
        if (getFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, tag);
        // Allowing state loss lets the dialog be added even after the activity state was saved.
        ft.commitAllowingStateLoss();
        // Runs the add at once so the tag check above sees this dialog on the next click.
        getFragmentManager().executePendingTransactions();
    }

    /** {@inheritDoc} */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summary whenever the stored storage type changes, whoever wrote it.
        if (key.equals("storage_type")) {
            this.storage.setSummary(StorageUtil.getName(getApplicationContext()));
        }
    }

    BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                storage.setEnabled(false);
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                // A mount only re-enables the item; the summary is not refreshed here.
                if(!storage.isEnabled()) {
                    storage.setEnabled(true);
                }
            }
        }
    };

    class RadioResultHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (FMRadioCommand.getFMRadioCommand(message.what)) {
            case RADIO_OFF_STARTED:
                // Radio shutting down closes this screen.
                finish();
                break;
            default:
                super.handleMessage(message);
            }
        }
    }
}
