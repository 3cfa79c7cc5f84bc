package com.lge.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the device framework's FM tuner, for running the app on a host (Robolectric). It is
 * not the real one: a plain tuner on the main looper that answers each command message (what =
 * FMRadioCommand ordinal) with result messages.
 *
 * What it can receive is read, each time it is needed, from the Java system property
 * "fmradio.stations": comma-separated entries "frequency[:name[:radio text]]", the frequency in
 * 10 kHz units, for example "8750:Alpha:Morning news,9110:Beta". Without it nothing is received.
 *
 * Every result is a copy of the command message (so arg2 and the "cause" data stay) with what set
 * to the result and arg1 set to the tuned frequency. It goes to the observers added here, or to the
 * command's replyTo when no observer is added.
 */
public class FmRadioInterface extends Handler {
    private static final String T = FmRadioInterface.class.getSimpleName();

    private final MultiDispatcher observers = new MultiDispatcher(T);
    private final List<FMRadioCommand.OnPreExecuteListener> preExecuteListeners =
            new CopyOnWriteArrayList<FMRadioCommand.OnPreExecuteListener>();

    private boolean on = false;
    private boolean pause = false;
    private boolean rdsOn = false;
    private boolean scanning = false;
    private boolean pauseAnnounced = false;
    // Switching steps posted but not run yet.
    private int switching = 0;
    // Copy of the running SCAN command; null when no scan runs.
    private Message scanRequest = null;
    private int frequency = 0;
    private String programService = "";
    private String radioText = "";

    public FmRadioInterface(Context context) {
        super(Looper.getMainLooper());
    }

    public boolean isMock() {
        return false;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isPause() {
        return pause;
    }

    public boolean isSwitching() {
        return switching > 0;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isRDSOn() {
        return rdsOn;
    }

    /**
     * Marks a scan as running before its SCAN command arrives.
     */
    public void setScanning() {
        scanning = true;
    }

    public void setCurrentFrequency(int freq) {
        frequency = freq;
    }

    public int currentFrequency() {
        return frequency;
    }

    public String currentRadioText() {
        return radioText;
    }

    public String currentProgramType() {
        return "";
    }

    public String currentProgramService() {
        return programService;
    }

    public Collection<String> getServingList() {
        return observers.getObserverNames();
    }

    public void addObserver(String name, Messenger messenger) {
        observers.addObserver(name, messenger);
    }

    public void removeObserver(Messenger messenger) {
        observers.removeObserver(messenger);
    }

    public void addPreExecuteListener(FMRadioCommand.OnPreExecuteListener listener) {
        if (!preExecuteListeners.contains(listener)) {
            preExecuteListeners.add(listener);
        }
    }

    public void removePreExecuteListener(FMRadioCommand.OnPreExecuteListener listener) {
        preExecuteListeners.remove(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        FMRadioCommand command = FMRadioCommand.getFMRadioCommand(msg.what);
        Log.d(T, "received " + command + "(" + msg.arg1 + "," + msg.arg2 + ")");

        // Every listener is asked; any false vetoes the command.
        boolean allowed = true;
        for (FMRadioCommand.OnPreExecuteListener listener : preExecuteListeners) {
            allowed &= listener.onPreExecute(requested(command), msg);
        }
        if (!allowed) {
            if (command == FMRadioCommand.SCAN && scanRequest == null) {
                scanning = false;
            }
            FMRadioCommand failure = vetoed(command);
            if (failure != null) {
                reply(msg, failure);
            }
            return;
        }

        switch (command) {
            case RADIO_ON:
                if (on) {
                    reply(msg, FMRadioCommand.RADIO_ON_IGNORED);
                    break;
                }
                if (msg.arg1 > 0) {
                    frequency = msg.arg1;
                }
                on = true;
                pause = false;
                pauseAnnounced = false;
                rdsOn = true;
                clearRds();
                switchOver(msg, FMRadioCommand.RADIO_ON_STARTED, FMRadioCommand.RADIO_ON_FINISHED);
                break;
            case RADIO_RESUME:
                if (pause) {
                    on = true;
                    pause = false;
                    switchOver(msg, FMRadioCommand.RADIO_RESUME_STARTED,
                            FMRadioCommand.RADIO_RESUME_FINISHED);
                } else if (on) {
                    // Playing already: this only takes back an announced pause.
                    reply(msg, pauseAnnounced ? FMRadioCommand.RADIO_RESUME_ANNOUNCED
                            : FMRadioCommand.RADIO_RESUME_IGNORED);
                    pauseAnnounced = false;
                } else {
                    reply(msg, FMRadioCommand.RADIO_RESUME_FAIL);
                }
                break;
            case RADIO_PAUSE:
                if (!on) {
                    reply(msg, FMRadioCommand.RADIO_PAUSE_IGNORED);
                    break;
                }
                stopScan();
                on = false;
                pause = true;
                pauseAnnounced = false;
                clearRds();
                switchOver(msg, FMRadioCommand.RADIO_PAUSE_STARTED,
                        FMRadioCommand.RADIO_PAUSE_FINISHED);
                break;
            case RADIO_OFF:
                if (!on && !pause) {
                    reply(msg, FMRadioCommand.RADIO_OFF_IGNORED);
                    break;
                }
                stopScan();
                on = false;
                pause = false;
                pauseAnnounced = false;
                rdsOn = false;
                clearRds();
                switchOver(msg, FMRadioCommand.RADIO_OFF_STARTED, FMRadioCommand.RADIO_OFF_FINISHED);
                break;
            case RADIO_PAUSE_ANNOUNCE:
                pauseAnnounced = on;
                reply(msg, FMRadioCommand.RADIO_PAUSE_ANNOUNCED);
                break;
            case TUNE:
                if (!on || scanRequest != null || msg.arg1 <= 0) {
                    reply(msg, FMRadioCommand.TUNE_IGNORED);
                    break;
                }
                tuned(msg, msg.arg1, FMRadioCommand.TUNE_FINISHED);
                break;
            case SEEK_FORWARD:
            case SEEK_BACKWARD:
                if (!on || scanRequest != null) {
                    reply(msg, FMRadioCommand.SEEK_FAIL);
                    break;
                }
                int start = msg.arg1 > 0 ? msg.arg1 : frequency;
                tuned(msg, seek(start, command == FMRadioCommand.SEEK_FORWARD),
                        FMRadioCommand.SEEK_FINISHED);
                break;
            case SCAN:
                if (scanRequest != null) {
                    // The running scan carries on.
                    break;
                }
                if (!on) {
                    scanning = false;
                    reply(msg, FMRadioCommand.SCAN_FAIL);
                    break;
                }
                scan(msg);
                break;
            case SCAN_STOP:
                stopScan();
                break;
            case SET_SPEAKER_MODE:
                reply(msg, FMRadioCommand.SET_SPEAKER_MODE_FINISHED);
                break;
            case SET_EARJACK_MODE:
                reply(msg, FMRadioCommand.SET_EARJACK_MODE_FINISHED);
                break;
            case RDS_ON:
                rdsOn = true;
                if (on) {
                    sendRds(msg);
                }
                break;
            case RDS_OFF:
                rdsOn = false;
                clearRds();
                break;
            default:
                // SET_MUTE, SET_UNMUTE, SET_VOLUME, RSSI_REQUEST: nothing to answer.
                break;
        }
    }

    private static FMRadioCommand requested(FMRadioCommand command) {
        switch (command) {
            case RADIO_ON:
                return FMRadioCommand.RADIO_ON_REQUESTED;
            case RADIO_OFF:
                return FMRadioCommand.RADIO_OFF_REQUESTED;
            case RADIO_PAUSE:
                return FMRadioCommand.RADIO_PAUSE_REQUESTED;
            case TUNE:
                return FMRadioCommand.TUNE_REQUESTED;
            case SEEK_FORWARD:
            case SEEK_BACKWARD:
                return FMRadioCommand.SEEK_REQUESTED;
            case SCAN:
                return FMRadioCommand.SCAN_REQUESTED;
            default:
                return command;
        }
    }

    private static FMRadioCommand vetoed(FMRadioCommand command) {
        switch (command) {
            case RADIO_ON:
                return FMRadioCommand.RADIO_ON_FAIL;
            case RADIO_OFF:
                return FMRadioCommand.RADIO_OFF_FAIL;
            case RADIO_PAUSE:
                return FMRadioCommand.RADIO_PAUSE_FAIL;
            case RADIO_RESUME:
                return FMRadioCommand.RADIO_RESUME_FAIL;
            case TUNE:
                return FMRadioCommand.TUNE_IGNORED;
            case SEEK_FORWARD:
            case SEEK_BACKWARD:
                return FMRadioCommand.SEEK_FAIL;
            case SCAN:
                return FMRadioCommand.SCAN_FAIL;
            default:
                return null;
        }
    }

    /**
     * Sends started now and finished from a posted step; isSwitching() is true in between.
     */
    private void switchOver(Message msg, FMRadioCommand started, final FMRadioCommand finished) {
        reply(msg, started);
        final Message request = Message.obtain(msg);
        switching++;
        post(new Runnable() {
            @Override
            public void run() {
                switching--;
                reply(request, finished);
                if (on) {
                    sendRds(request);
                }
            }
        });
    }

    private void tuned(Message msg, int freq, FMRadioCommand finished) {
        frequency = freq;
        clearRds();
        reply(msg, finished);
        sendRds(msg);
    }

    /**
     * The next receivable station in the direction, wrapping around; start when there is none.
     */
    private static int seek(int start, boolean forward) {
        TreeMap<Integer, String[]> stations = stations();
        if (stations.isEmpty()) {
            return start;
        }
        Integer next = forward ? stations.higherKey(start) : stations.lowerKey(start);
        if (next == null) {
            next = forward ? stations.firstKey() : stations.lastKey();
        }
        return next;
    }

    /**
     * SCAN_STARTED now, then one step per receivable station (lowest first) tuning to it and
     * sending SCAN_ONGOING, then SCAN_FINISHED. Like a tuner that takes time per station, a step
     * runs only when the looper has nothing else to do, so commands sent meanwhile (SCAN_STOP)
     * come first.
     */
    private void scan(Message msg) {
        final Message request = Message.obtain(msg);
        scanRequest = request;
        scanning = true;
        clearRds();
        reply(request, FMRadioCommand.SCAN_STARTED);
        final Iterator<Integer> found = stations().keySet().iterator();
        getLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (scanRequest != request) {
                    return false;
                }
                if (found.hasNext()) {
                    frequency = found.next();
                    reply(request, FMRadioCommand.SCAN_ONGOING);
                    return true;
                }
                stopScan();
                return false;
            }
        });
    }

    /**
     * Ends a running scan with SCAN_FINISHED; does nothing when no scan runs.
     */
    private void stopScan() {
        if (scanRequest == null) {
            return;
        }
        Message request = scanRequest;
        scanRequest = null;
        scanning = false;
        reply(request, FMRadioCommand.SCAN_FINISHED);
    }

    private void clearRds() {
        programService = "";
        radioText = "";
    }

    /**
     * With RDS on, sends RDS_PS and RDS_RT for what the tuned station has.
     */
    private void sendRds(Message msg) {
        if (!rdsOn) {
            return;
        }
        String[] station = stations().get(frequency);
        if (station == null) {
            return;
        }
        if (!station[0].isEmpty()) {
            programService = station[0];
            reply(msg, FMRadioCommand.RDS_PS);
        }
        if (!station[1].isEmpty()) {
            radioText = station[1];
            reply(msg, FMRadioCommand.RDS_RT);
        }
    }

    private void reply(Message msg, FMRadioCommand result) {
        Message reply = Message.obtain(msg);
        reply.what = result.ordinal();
        reply.arg1 = frequency;
        Log.d(T, "reply " + result + "(" + reply.arg1 + "," + reply.arg2 + ")");
        if (!observers.getObserverNames().isEmpty()) {
            observers.sendMessage(reply);
        } else if (msg.replyTo != null) {
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.w(T, "sending " + result + " failed", e);
            }
        }
    }

    /**
     * Frequency to {name, radio text} ("" when missing), parsed from "fmradio.stations".
     * Entries without a positive frequency are skipped.
     */
    private static TreeMap<Integer, String[]> stations() {
        TreeMap<Integer, String[]> stations = new TreeMap<Integer, String[]>();
        for (String entry : System.getProperty("fmradio.stations", "").split(",")) {
            String[] parts = entry.split(":", 3);
            try {
                int freq = Integer.parseInt(parts[0].trim());
                if (freq > 0) {
                    stations.put(freq, new String[] {
                            parts.length > 1 ? parts[1].trim() : "",
                            parts.length > 2 ? parts[2].trim() : ""});
                }
            } catch (NumberFormatException e) {
                // Not a station entry.
            }
        }
        return stations;
    }
}
