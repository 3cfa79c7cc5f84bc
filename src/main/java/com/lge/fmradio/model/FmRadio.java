/*
 * A Handler that sits between client components and the FmRadioInterface chipset handler. Each
 * message it receives first updates the wanted state through setDesiredlyOn and is then forwarded
 * to the chipset with replyTo set to the MultiDispatcher messenger. Chipset status arrives on
 * statusMessenger: it writes the fm_status row in FmRadioProvider, clears the switching and
 * seeking flags and sends a copy to the dispatcher's observers. Adding and removing observers
 * turns RDS on or off depending on whether any non-essential observer is left, and the status
 * observer is unregistered once the radio is off, idle, unpaused and not wanted.
 */
package com.lge.fmradio.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.lge.fmradio.stations.FmRadioProvider;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.FMLog;
import com.lge.hardware.FmRadioInterface;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FmRadio extends Handler {
    private static final String T = FmRadio.class.getSimpleName();

    Context mContext = null;
    Handler chipsetHandler = null;
    /**
     * Static, so it is shared by all instances, and each constructor call overwrites it from the
     * system property.
     */
    static boolean mIsIntenna;
    /**
     * Saved in the default SharedPreferences under "intena_popup" and read back in the
     * constructor, so the choice survives restarts.
     */
    boolean isCheckIntennaWarning = false;

    MultiDispatcher dispatchHandler = null;
    Messenger dispatcher = null;
    FmRadioInterface fmradioInterface = null;
    /**
     * True after RADIO_ON or RADIO_RESUME and false after RADIO_PAUSE or RADIO_OFF; it is one of
     * the conditions terminateIfConditionMet checks.
     */
    boolean desiredlyOn = false;

    int currentFrequency = 0;
    private boolean isSeeking = false;
    private boolean isTuneAfterScanStatus = false;
    private boolean isPauseStatus = false;
    private boolean isResumeStatus = false;
    private boolean isSwitchingOn = false;
    /**
     * The anonymous Handler is bound to the Looper of the thread that builds this FmRadio, so
     * status callbacks run on that thread.
     */
    Messenger statusMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {

            FMLog.d(T, "FmRadio.statusHandler received " + Conveniences.toStringFromMessage(msg));
            FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
            FMLog.d(T, "Command = " + cmd);
            switch (cmd) {
                case RADIO_OFF_FINISHED:
                case RADIO_ON_FAIL:
                case RADIO_RESUME_FAIL:
                {
                    // Writes "OFF" to the status table: it updates when a row exists and inserts
                    // when the table is empty. Because the update has no selection, it changes
                    // every row.
                    ContentResolver resolver = mContext.getContentResolver();
                    Cursor cursor = resolver.query(FmRadioProvider.FM_STATUS_TABLE_URI, null, null, null, null);
                    try {
                        if( cursor != null && cursor.moveToFirst()) // Update
                        {
                            ContentValues initValues = new ContentValues();
                            initValues.put("fm_status", "OFF");

                            resolver.update(FmRadioProvider.FM_STATUS_TABLE_URI, initValues, null, null);
                        }
                        else // Insert
                        {
                            ContentValues initValues = new ContentValues();
                            initValues.put("fm_status", "OFF");

                            resolver.insert(FmRadioProvider.FM_STATUS_TABLE_URI, initValues);

                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = resolver.query(FmRadioProvider.FM_STATUS_TABLE_URI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.getString(cursor.getColumnIndex("fm_status"));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Ending or failing a switch clears both flags before the termination check,
                    // because that check needs the radio to be idle.
                    setRadioSwitchingOn(false);
                    isSeeking = false;
                    terminateIfConditionMet();
                    break;
                }
                case RADIO_RESUME_FINISHED:
                    FmRadio.this.handleEvent(FMRadioCommand.RADIO_RESUME_FINISHED);
                    break;
                case RADIO_PAUSE_FINISHED:
                    FmRadio.this.handleEvent(FMRadioCommand.RADIO_PAUSE_FINISHED);
                    break;
                case RADIO_ON_IGNORED:
                case RADIO_ON_FINISHED:
                    setRadioSwitchingOn(false);
                    break;
                case SEEK_FINISHED:
                case SEEK_FAIL:
                    isSeeking = false;
                    break;
                default:
                    break;
            }
            // A copy is sent because the Looper recycles msg once handleMessage returns.
            FmRadio.this.sendToObservers(Message.obtain(msg));

        }

    });

    /**
     * Registers statusMessenger with the chipset interface under the runtime class's simple name,
     * so status updates start arriving as soon as the object exists.
     */
    public FmRadio(Context context) {

        mContext = context;

        fmradioInterface = new FmRadioInterface(mContext);
        chipsetHandler = fmradioInterface;
        dispatchHandler = new MultiDispatcher("FmRadioResult");
        dispatcher = new Messenger(dispatchHandler);
        // intena
        mIsIntenna = SystemProperties.get("lge.hw.fmrintenna").equals("true");

        isCheckIntennaWarning = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("intena_popup", false);

        fmradioInterface.addObserver(this.getClass().getSimpleName(), statusMessenger);

    }

    public boolean isMock() {
        return fmradioInterface.isMock();
    }

    public boolean isOn() {
        return fmradioInterface.isOn();
    }

    public boolean isPause() {
        return fmradioInterface.isPause();
    }

    public void setTuneAfterScan(boolean state) {
        isTuneAfterScanStatus = state;
    }

    public boolean isTuneAfterScan() {
        return isTuneAfterScanStatus;
    }

    public void setPauseStatus(boolean state) {
        isPauseStatus = state;
    }

    public boolean isPauseStatus() {
        return isPauseStatus;
    }

    public void setResumeStatus(boolean state) {
        isResumeStatus = state;
    }

    public boolean isResumeStatus() {
        return isResumeStatus;
    }

    public void setRadioSwitchingOn(boolean state) {

        isSwitchingOn = state;
    }

    public boolean isRadioSwitchingOn() {
        return isSwitchingOn;
    }

    /**
     * Updates the local view of the radio before a command reaches the chipset. RADIO_ON also
     * writes "ON" to the status table and marks a switch in progress. Seek commands set isSeeking,
     * which statusMessenger clears on SEEK_FINISHED or SEEK_FAIL.
     */
    void setDesiredlyOn(FMRadioCommand cmd) {
        switch (cmd) {
            case RADIO_ON:
                ContentResolver resolver = mContext.getContentResolver();
                Cursor cursor = resolver.query(FmRadioProvider.FM_STATUS_TABLE_URI, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) // Update
                    {
                        ContentValues initValues = new ContentValues();
                        initValues.put("fm_status", "ON");
                        resolver.update(FmRadioProvider.FM_STATUS_TABLE_URI, initValues, null, null);

                    } else // Insert
                    {
                        ContentValues initValues = new ContentValues();
                        initValues.put("fm_status", "ON");

                        resolver.insert(FmRadioProvider.FM_STATUS_TABLE_URI, initValues);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = resolver.query(FmRadioProvider.FM_STATUS_TABLE_URI, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex("fm_status"));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                setRadioSwitchingOn(true);
                // falls through: turning on also registers the status observer and marks the radio as wanted on
            case RADIO_RESUME:
                // The status observer may have been removed by terminateIfConditionMet, so it is
                // added again when missing. A null serving list skips this step. The name checked
                // is FmRadio's, while the name added is the runtime class's; the two match for
                // FmRadio itself.
                if (fmradioInterface.getServingList() != null && !fmradioInterface.getServingList().contains(FmRadio.class.getSimpleName()))
                    fmradioInterface.addObserver(this.getClass().getSimpleName(), statusMessenger);

                desiredlyOn = true;
                break;
            case SEEK_FORWARD:
            case SEEK_BACKWARD:
                isSeeking = true;
                break;
            case RADIO_PAUSE:
            case RADIO_OFF:
                desiredlyOn = false;
                break;
            default:
                break;
        }
    }

    public boolean isDesiredlyOn() {
        return desiredlyOn;
    }

    public boolean isSwitching() {
        return fmradioInterface.isSwitching();
    }

    public static boolean isIntenna() {
        return mIsIntenna;
    }

    public boolean isCheckIntennaWarning() {
        return isCheckIntennaWarning;

    }

    public boolean isScanning() {
        return fmradioInterface.isScanning();
    }

    /**
     * True only when the radio is on and is not scanning, switching or paused.
     */
    public boolean isEnableExecuteFmRadioCommand() {

        boolean isEnableExecuteCommand = true;

        if (isScanning() || isSwitching() || isPause() || !isOn()) {

            isEnableExecuteCommand = false;
        }

        return isEnableExecuteCommand;

    }

    public void setIntennaWarning(boolean checkStatus) {
        isCheckIntennaWarning = checkStatus;

        // commit writes synchronously, so the value is saved before this method returns.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("intena_popup", isCheckIntennaWarning).commit();

    }

    public void setScanning() {
        fmradioInterface.setScanning();
    }

    public void setCurrentFrequency(final int freq) {
        fmradioInterface.setCurrentFrequency(freq);
    }

    public int currentFrequency() {
        return fmradioInterface.currentFrequency();
    }

    public String currentRadioText() {
        return fmradioInterface.currentRadioText();
    }

    public String currentProgramType() {
        return fmradioInterface.currentProgramType();
    }

    public String currentProgramService() {
        return fmradioInterface.currentProgramService();
    }

    public boolean isSeeking() {

        FMLog.d("FMRadio", "isSeeking() =  " + isSeeking);
        return isSeeking;
    }

    /**
     * State is updated before forwarding, so for example isSeeking is already true before the
     * chipset replies to SEEK_FORWARD.
     */
    @Override
    public void handleMessage(Message msg) {
        FMLog.d(T, "FmRadio received " + Conveniences.toStringFromMessage(msg));
        FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
        setDesiredlyOn(cmd);
        sendToInterface(msg);
    }

    private void sendToInterface(Message msg) {
        // Mutates the caller's message and sends a copy, because this Handler's Looper recycles
        // the original after dispatch.
        msg.replyTo = dispatcher;
        chipsetHandler.sendMessage(Message.obtain(msg));
    }

    public void sendToObservers(Message msg) {
        // Sends msg itself, so callers must pass a message nothing else will reuse;
        // statusMessenger passes a fresh copy.
        dispatchHandler.sendMessage(msg);
    }

    /**
     * PAUSE_FINISHED is treated like a stop, clearing flags and checking for termination, unless
     * the pause status flag is set. RESUME_FINISHED clears switching only when the pause status is
     * set and the resume status is not.
     */
    private void handleEvent(FMRadioCommand event) {
        switch (event) {
            case RADIO_PAUSE_FINISHED:
                if (!isPauseStatus()) {
                    setRadioSwitchingOn(false);
                    isSeeking = false;
                    terminateIfConditionMet();
                }
                break;
            case RADIO_RESUME_FINISHED:
                if (!isResumeStatus() && isPauseStatus()) {
                    setRadioSwitchingOn(false);
                }
                break;
            default:
                break;
        }
    }

    // Observers which do not have effect to turn off radio service
    private static Collection<String> essentialObservers = new ArrayList<String>() {
        {
            // Names in this list are subtracted in isServing, so they never count as active
            // listeners.
            add(FmRadio.class.getSimpleName());
            add("FmApplication");
            add("FMRadioCommanderService");
            add("FmAudio");
            add("Record");
        }
    };

    private boolean isServing() {
        if (dispatchHandler == null) {
            return false;
        }
        // Copies the dispatcher's observer names and removes the essential ones. For example,
        // {FmApplication, Widget} leaves {Widget}, whose size is 1, so the result is true.
        Set<String> others = new HashSet<String>(dispatchHandler.getObserverNames());
        others.removeAll(essentialObservers);
        FMLog.d(T, "isServing() " + others + " , " + others.size());
        return (others.size() > 0);
    }

    private void terminateIfConditionMet() {
        // All five conditions must hold before the status observer is removed; a pending switch, a
        // pause or a wanted-on state keeps it registered.
        boolean terminate = !isOn() && !isSwitching() && !isServing() && !fmradioInterface.isPause() && !isDesiredlyOn();
        if (terminate) {
            fmradioInterface.removeObserver(statusMessenger);
        }
    }

    /**
     * After registering, RDS is switched on only when the radio is on, at least one non-essential
     * observer exists and RDS is currently off.
     */
    public void addObserver(String name, Messenger resultMessenger) {
        dispatchHandler.addObserver(name, resultMessenger);

        if (isOn()) {
            if (isServing()) {
                if (!fmradioInterface.isRDSOn()) {
                    sendToInterface(Message.obtain(chipsetHandler, FMRadioCommand.RDS_ON.ordinal()));
                }
            }
        }
    }

    public void addObserver(String name, Messenger resultMessenger, FMRadioCommand.OnPreExecuteListener listener) {
        addObserver(name, resultMessenger);
        fmradioInterface.addPreExecuteListener(listener);
    }

    /**
     * The termination check runs right after the removal, so it sees the reduced observer set. RDS
     * is then turned off when the radio is on and no non-essential observer is left.
     */
    public void removeObserver(Messenger resultMessenger) {
        dispatchHandler.removeObserver(resultMessenger);
        terminateIfConditionMet();

        if (isOn()) {
            if (!isServing()) {
                if (fmradioInterface.isRDSOn()) {
                    sendToInterface(Message.obtain(chipsetHandler, FMRadioCommand.RDS_OFF.ordinal()));
                }
            }
        }
    }

    /**
     * The pre-execute listener is removed before the observer, so it is already gone when the
     * termination and RDS checks run.
     */
    public void removeObserver(Messenger resultMessenger, FMRadioCommand.OnPreExecuteListener listener) {

        fmradioInterface.removePreExecuteListener(listener);
        removeObserver(resultMessenger);

    }

}
