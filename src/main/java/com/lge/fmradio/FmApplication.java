/*
 * Application object that builds the radio, audio, recording and time-machine components and hands
 * them to views and dialogs through the abstlayer interfaces. onCreate runs initObservers, which
 * creates the components in dependency order and registers three Messengers, and then initFreq,
 * which loads the band limits. The Messenger handlers turn radio, recording and favorite commands
 * into calls on the inherited station state (setCurrentStatus, save, updateFavorite). Frequencies
 * are integers in 10 kHz units, so 8750 means 87.5 MHz.
 */
package com.lge.fmradio;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.abstlayer.TimeMachineInterface;
import com.lge.fmradio.audio.FmAudio;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.record.Record;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.record.TimeMachine;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.StationApplication;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

public class FmApplication extends StationApplication implements RadioInterface, AudioInterface,
        RecordingInterface, TimeMachineInterface, FreqInterface {
    private static final String T = "FmApplication";

    // Messengers registered as observers.
    private Messenger recordMessenger = new Messenger(new RecordResultHandler());
    private Messenger fmradioAppMessenger = new Messenger(new FmRadioAppObserverHandler());

    /**
     * The band limits stay 0 until initFreq runs, which onCreate calls after initObservers.
     */
    private int FREQ_MAX = 0;
    private int FREQ_MIN = 0;

    // Components.
    private FmRadio fmradio = null;
    private FmAudio fmaudio = null;
    private Record mRecord = null;
    private TimeMachine mTimeMachine = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Strict-mode checks are turned on only for eng-type builds.
        if ("eng".equals(Build.TYPE)) {
            StrictMode.enableDefaults();
        }
        initObservers();
        initFreq();
        DeviceStatusCheckUtil.initDeviceConfig(getApplicationContext());
    }

    class RecordResultHandler extends Handler {
        public void handleMessage(Message msg) {
            RecordCommand c = RecordCommand.getRecordCommand(msg.what);
            FMLog.d(T, "RecordResultHandler received " + c);
            switch (c) {
                // A failed start and a finished stop pass false as the last flag; a finished start
                // and a failed stop pass true.
                case RECORD_START_FAIL:
                case RECORD_STOP_FINISHED:
                    setCurrentStatus(true, null, false);
                    break;
                case RECORD_STOP_FAIL:
                case RECORD_START_FINISHED:
                    setCurrentStatus(true, null, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles favorite register/unregister commands of the application.
     */
    class FmRadioAppObserverHandler extends Handler {
        public void handleMessage(Message msg) {
            FmRadioAppCommand c = FmRadioAppCommand.getFmRadioAppCommand(msg.what);
            FMLog.d(T, "FmRadioAppObserberHandler received " + c);
            
            switch (c) {
                case FAVORITE_REGIST :
                   // Favorite commands are dropped while the radio refuses commands.
                   if (!fmradio.isEnableExecuteFmRadioCommand()) break;
                   updateFavorite(currentStation(), true);
                   break;
                case FAVORITE_UNREGIST:
                   if (!fmradio.isEnableExecuteFmRadioCommand()) break;
                   updateFavorite(currentStation(), false);
                   break;
                default:
                   break;
            }
        }
    }
    
    public FmRadio getFmRadio() {
        FMLog.d(T, "getFmRadio fmradio = " + (fmradio == null? "null": "not null"));
        return fmradio;
    }

    public FmAudio getFmAudio() {
        return fmaudio;
    }

    public Record getRecord() {
        return mRecord;
    }

    public TimeMachine getTimeMachine() {
        return mTimeMachine;
    }

    public int getFreqMax() {
        return FREQ_MAX;
    }

    public int getFreqMin() {
        return FREQ_MIN;
    }

    /**
     * Replaces an out-of-band frequency with the last played station's frequency, or with FREQ_MIN
     * if that one is out of band too. For example, with a band of 8750–10800, 0 becomes 9500 when
     * the last played station is 9500.
     */
    public int getValidFreq(int freq) {
        if (freq < FREQ_MIN || freq > FREQ_MAX) {
            int last = getLastPlayedStation().getFrequency();
            if (last < FREQ_MIN || last > FREQ_MAX) {
                freq = FREQ_MIN;
            } else {
                freq = last;
            }
        }
        return freq;
    }

    /**
     * Rejects frequencies outside the band and frequencies that isSameFrequency reports as the
     * same, so re-entering the current frequency is refused.
     */
    public boolean isValidFreqByUser(int freq) {
        if (freq < FREQ_MIN || freq > FREQ_MAX) {
            return false;
        }

        if (isSameFrequency(freq)) {
            return false;
        }

        return true;
    }

    /**
     * Created when the field is initialized; initObservers registers it with FmRadio under the
     * class's simple name.
     */
    Messenger fmradioObserver = new Messenger(new Handler(){
        public void handleMessage(Message msg) {
            /*
             * CMD: command name. ARG1: frequency of FmRadio device.
             */
            FMLog.d(T, "fmradioObserver received " + Conveniences.toStringFromMessage(msg));
            FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
            switch (cmd) {
                case SCAN_STARTED: {
                    clearSavedStations();
                    break;
                }
                // Each station found is saved, then the code falls through to the TUNE/SEEK
                // handling, so the current status follows the scan. A 0 or out-of-band arg1 is
                // replaced by getValidFreq.
                case SCAN_ONGOING: {
                    if (msg.arg1 > 0) {
                        save(Station.newStation(FmApplication.this, msg.arg1));
                    }
                    // intentionally no break to share codes.
                }
                case TUNE_FINISHED:
                case SEEK_FINISHED: {
                    int freq = getValidFreq(msg.arg1);
                    Station station = Station.newStation(FmApplication.this, freq);
                    setCurrentStatus(true, station, false);
                    break;
                }
                case RADIO_ON_FINISHED:
                case RADIO_RESUME_FINISHED: {
                    // A successful power-on or resume marks the radio as on only when the device
                    // check reports DEVICE_READY.
                    if (DeviceStatusCheckUtil.getDeviceStatus(FmApplication.this.getApplicationContext()) == DeviceStatusCheckUtil.DEVICE_READY) {
                        setCurrentStatus(true, null, false);
                    }
                    break;
                }
                case RADIO_ON_FAIL:
                case RADIO_RESUME_FAIL:
                case RADIO_OFF_FINISHED:
                case RADIO_PAUSE_FINISHED:
                    setCurrentStatus(false, null, false);
                    break;
                case RDS_PS:{
                    // Store the received program service name for the current frequency's station.
                    if(fmradio != null){
                        // Stores the RDS program service name on the Station built for the radio's
                        // current frequency.
                        Station.newStation(FmApplication.this, fmradio.currentFrequency()).setName(fmradio.currentProgramService());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    });

    private void initObservers() {
        FMLog.d(T, "initObserbers");
        // FmRadio is created first because FmAudio and Record take it; TimeMachine needs both of
        // those. Its starting frequency is taken from the current station.
        fmradio = new FmRadio(this);
        fmradio.setCurrentFrequency(currentStation().getFrequency());
        fmradio.addObserver(getClass().getSimpleName(), fmradioObserver);

        fmaudio = new FmAudio(fmradio, this);

        mRecord = new Record(fmradio, this);
        mTimeMachine = new TimeMachine(fmaudio, mRecord);
        mRecord.addObserver(getClass().getSimpleName(), recordMessenger);
        addObserver(getClass().getSimpleName(), fmradioAppMessenger);
    }

    private void initFreq() {
        if (DeviceStatusCheckUtil.isCountryJP()) {
            FREQ_MIN = getApplicationContext().getResources().getInteger(R.integer.freq_min_jp);
        } else {
            FREQ_MIN = getApplicationContext().getResources().getInteger(R.integer.freq_min);
        }
        FREQ_MAX = getApplicationContext().getResources().getInteger(R.integer.freq_max);
    }
}
