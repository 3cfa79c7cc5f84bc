/*
 * Shows one of several confirmation, choice and edit alerts for the FM radio, choosing the alert
 * by an integer id that a static factory stores in the fragment's argument Bundle together with
 * any station data it needs. onCreateDialog registers two Messenger observers and a media mount
 * receiver, then getDialogBuilder maps the id to an inner builder whose button handlers act
 * through interfaces implemented by the application context: station store, favorites, recording,
 * frequency checks and the sleep timer broadcast. The shared fmradio field, the caller-set
 * onPositiveListener and the static station-change listener carry state from the host screen into
 * those handlers. The dialog closes itself when the radio turns off or pauses, when the app
 * broadcasts a dismiss command, or when media is unmounted, and onDestroyView undoes each
 * registration made in onCreateDialog.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Instances must come from the newInstance factories, because getDialogBuilder reads ALERT_SET_ID
 * from getArguments() and a fragment with no arguments would fail there.
 */
public class FmAlertDialog extends DialogFragment {
    public static final String T = FmAlertDialog.class.getSimpleName();

    /**
     * Argument key whose int value selects the builder in getDialogBuilder.
     */
    private static final String ALERT_SET_ID = "set_id";

    /**
     * Argument key for the string resource id shown as the delete dialog's message.
     */
    private static final String ALERT_SET_MESSAGE = "set_message";

    private static final String DELETE_STATION_LIST = "delete_station_list";

    private static final String STATION_FOR_FAVORITE_REMOVE = "save_station_for_favorite_remove";

    private static final String EDIT_STATION = "edit_station";

    private static final String EDIT_OPTION = "edit_option";

    /**
     * Alert ids used only as switch keys in getDialogBuilder; an id outside this set falls to the
     * default case and yields an empty AlertDialog.Builder.
     */
    private static final int ALERT_ID_ALL_STATION_RESET = 10000;

    private static final int ALERT_ID_STATION_DELETE = 10001;

    private static final int ALERT_ID_FAVORITE_REMOVE = 10002;

    private static final int ALERT_ID_SET_SLEEPTIMER = 10003;

    private static final int ALERT_ID_LOWMEMORY = 10004;

    private static final int ALERT_ID_SET_STORAGE = 10005;

    private static final int ALERT_ID_IS_RECORD_STOP = 10006;

    private static final int ALERT_ID_SHOW_EULA = 10007;

    private static final int ALERT_ID_INTENNA_WARNING = 10008;

    private static final int ALERT_ID_EDIT_STATION = 10009;

    private static final int ALERT_ID_EDIT_NAME_FREQ = 10010;


    /**
     * Index into the two-message array in newInstanceStationDelete: 0 picks
     * delete_selected_stations and 1 picks delete_this_station.
     */
    public static final int ALERT_MSG_ID_STATION_REMOVE = 0;

    public static final int ALERT_MSG_ID_STATION_REMOVE_ONE = 1;

    /**
     * Kept in ascending order because SleepTimerBuilder looks a stored period up with
     * Arrays.binarySearch; each position matches the same position in that builder's item and
     * toast arrays.
     */
    static final int[] SLEEP_TIMER_PERIOD = new int[] {0,
            300, 600, 1800, 3600
    };

    /**
     * Both Handlers are created with the fragment, so they run on the looper of the thread that
     * built it; they receive messages only between addObserver in onCreateDialog and
     * removeObserver in onDestroyView.
     */
    private Messenger fmradioChipsetMessenger = new Messenger(new RadioChipsetResultHandler());

    private Messenger fmradioAppMessenger = new Messenger(new RadioAppResultHandler());

    /**
     * Set by the host before showing; DefaultBuilder's yes button and EditStationBuilder's list
     * items forward their clicks here, and when it is null those clicks only close the dialog.
     */
    private DialogInterface.OnClickListener onPositiveListener = null;

    /**
     * Assigned in onCreateDialog from the application context; the scan, intenna warning and
     * onDestroyView paths use it and assume onCreateDialog ran first.
     */
    private FmRadio fmradio;

    /**
     * Static, so a call to setOnStationChangedListener on any instance replaces the listener for
     * every instance; only EditNameFreqBuilder's OK button reads it.
     */
    static OnStationChangedListener sOnStationChangedListener;

    public void setOnPositiveListener(DialogInterface.OnClickListener listener) {
        onPositiveListener = listener;
    }

    /**
     * Opens the auto-scan progress dialog through this fragment's FragmentManager; called just
     * before the scan service is bound.
     */
    public void displayAutoScanDialog() {
        FmAutoScanDialog alertDialog = FmAutoScanDialog.newInstance();
        alertDialog.show(getFragmentManager(), FmAutoScanDialog.class.getSimpleName());
    }

    /**
     * Closes the dialog and resets the stored storage preference when media is unmounted;
     * ACTION_MEDIA_MOUNTED is in the filter too, but this receiver takes no action for it.
     */
    BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMLog.i(T, "onReceive(" + intent + ")");
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                StorageUtil.initPref(context);
                dismissAllowingStateLoss();
            }
        }
    };

    public void setOnStationChangedListener(OnStationChangedListener listener) {
        sOnStationChangedListener = listener;
    }

    interface OnStationChangedListener {
        void onStationChanged(String newName);
    }

    /**
     * Reformats frequency input by inserting a decimal point once there are enough digits, and
     * leaves text alone when before is 1, which is the single-character-removal case, so a user
     * can delete the point. With no point yet: "875" starts with '8' and becomes "87.5"; "100"
     * starts with '1' and becomes "100."; "87" becomes "87." while "10" stays as it is; four or
     * more digits get the point after the third, so "1015" becomes "101.5". setText fires
     * onTextChanged again, and because the text now holds a point, that nested call only moves the
     * cursor.
     */
    private void changeEditText(EditText et, String digitStr, int index, int before) {
        StringBuffer sbuf = new StringBuffer(digitStr);
        if (before != 1) { // not only remove digit from edittext
            if (sbuf.indexOf(".") == -1) { // no "." yet
                if (sbuf.length() == 3) { // insert '.' and change edittext
                    if (sbuf.charAt(0) == '1') {
                        et.setText(sbuf.insert(3, ".").toString());
                    } else {
                        et.setText(sbuf.insert(2, ".").toString());
                    }
                } else if (sbuf.length() > 3) { // insert '.' and change edittext
                    et.setText(sbuf.insert(3, ".").toString());
                } else if (sbuf.length() == 2) {
                    if (sbuf.charAt(0) != '1') {
                        et.setText(sbuf.insert(2, ".").toString());
                    }
                }
            }
            // setText puts the cursor at the start, so without this the next typed digit would go
            // in front of the existing text.
            et.setSelection(et.length()); // move cursor to end
        }
    }

    static FmAlertDialog newInstanceAllStationReset() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_ALL_STATION_RESET);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceSetSleepTimer() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_SET_SLEEPTIMER);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    public static FmAlertDialog newInstanceLowMemory() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_LOWMEMORY);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceSetStorage() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_SET_STORAGE);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceIsRecordStop() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_IS_RECORD_STOP);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * delMessageIndex must be ALERT_MSG_ID_STATION_REMOVE or ALERT_MSG_ID_STATION_REMOVE_ONE; any
     * other value overruns the two-element array.
     */
    static FmAlertDialog newInstanceStationDelete(int delMessageIndex,
            ArrayList<Station> deleteStationList) {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_STATION_DELETE);
        args.putParcelableArrayList(DELETE_STATION_LIST, deleteStationList);
        args.putInt(ALERT_SET_MESSAGE,
                new int[] {R.string.delete_selected_stations, R.string.delete_this_station
                }[delMessageIndex]);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceFavoriteRemove(Station station) {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_FAVORITE_REMOVE);
        args.putParcelable(STATION_FOR_FAVORITE_REMOVE, station);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceEditStation(Station station) {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_EDIT_STATION);
        args.putParcelable(EDIT_STATION, station);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceEditName(Station station, int option) {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_EDIT_NAME_FREQ);
        args.putInt(EDIT_OPTION, option);
        args.putParcelable(EDIT_STATION, station);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceShowEula() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_SHOW_EULA);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    static FmAlertDialog newInstanceIntennaWarning() {
        FmAlertDialog alertDialog = new FmAlertDialog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_INTENNA_WARNING);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * Observer and receiver registration happens here rather than in onCreate so it pairs with the
     * removals in onDestroyView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ((StationObservable)getActivity().getApplicationContext()).addObserver(getClass()
                .getSimpleName(), fmradioAppMessenger);
        // fmradio must be set before any builder is created, because click handlers such as the
        // scan and intenna warning ones call into it.
        fmradio = ((RadioInterface)getActivity().getApplicationContext()).getFmRadio();
        fmradio.addObserver(getClass().getSimpleName(), fmradioChipsetMessenger);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        getActivity().registerReceiver(sdcardReceiver, filter);
        AlertDialog.Builder builder = getDialogBuilder(args);
        AlertDialog dialog = builder.create();
        // With cancel off, the back key and outside touches do not close the dialog; only its
        // buttons, the key listener below, the media receiver or the two message handlers can.
        dialog.setCancelable(false);
        // Only EditNameFreqBuilder supplies a show listener, which opens the soft keyboard once
        // the dialog window exists.
        if(builder instanceof EditNameFreqBuilder){
            dialog.setOnShowListener(((EditNameFreqBuilder)builder).getOnShowListener());
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A headset hook press, or play/pause when a Hi-Fi USB DAC is supported, closes
                // the dialog; returning false still lets the key go on to its normal handling.
                if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
                        || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && DeviceStatusCheckUtil
                                .isSupportHifiUsbDac())) {
                    dialog.dismiss();
                }
                return false;
            }

        });

        return dialog;
    }

    /**
     * Reads the alert id and any payload back from the Bundle the factory filled; the builder
     * returned already holds its message, items and button handlers.
     */
    private AlertDialog.Builder getDialogBuilder(Bundle args) {
        AlertDialog.Builder builder;
        switch (args.getInt(ALERT_SET_ID)) {
            case ALERT_ID_ALL_STATION_RESET:
                builder = new AllStationResetBuilder(getActivity());
                break;
            case ALERT_ID_STATION_DELETE:
                int messageId = args.getInt(ALERT_SET_MESSAGE);
                @SuppressWarnings("unchecked")
                ArrayList<Station> deleteStationList = args
                        .getParcelableArrayList(DELETE_STATION_LIST);
                builder = new StationDeleteBuilder(getActivity(), messageId, deleteStationList);
                break;
            case ALERT_ID_FAVORITE_REMOVE:
                Station stationForFavoriteRemove = args.getParcelable(STATION_FOR_FAVORITE_REMOVE);
                builder = new FavoriteRemoveBuilder(getActivity(), stationForFavoriteRemove);
                break;
            case ALERT_ID_LOWMEMORY:
                builder = new LowMemoryStartBuilder(getActivity());
                break;
            case ALERT_ID_IS_RECORD_STOP:
                builder = new IsRecordStopBuilder(getActivity());
                break;
            case ALERT_ID_SET_SLEEPTIMER:
                builder = new SleepTimerBuilder(getActivity(),
                        StorageUtil.loadPreferenceSleepTimer(getActivity()));
                break;
            case ALERT_ID_SET_STORAGE:
                builder = new SetStorageBuilder(getActivity());
                break;
            case ALERT_ID_SHOW_EULA:
                builder = new ShowEulaBuilder(getActivity());
                break;
            case ALERT_ID_INTENNA_WARNING:
                builder = new IntennaWarningBuilder(getActivity());
                break;
            case ALERT_ID_EDIT_STATION:
                Station station = args.getParcelable(EDIT_STATION);
                builder = new EditStationBuilder(getActivity(), station);
                break;
            case ALERT_ID_EDIT_NAME_FREQ:
                int option = args.getInt(EDIT_OPTION);
                // Reuses the station variable declared in the EDIT_STATION case, since all cases
                // of a switch share one scope.
                station = args.getParcelable(EDIT_STATION);
                builder = new EditNameFreqBuilder(getActivity(), station, option);
                break;
            default:
                builder = new AlertDialog.Builder(getActivity());
                break;
        }
        return builder;
    }

    /**
     * Only valid once the dialog is built and shown; the text watcher calls it, and it runs only
     * after the user edits the field.
     */
    private void setPositiveButtonEnable(boolean enable) {
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * Base for yes/no prompts: yes forwards to onPositiveListener and no just closes. Subclasses
     * call setPositiveButton and setNegativeButton again, and those later calls replace these
     * buttons.
     */
    private class DefaultBuilder extends AlertDialog.Builder {
        public DefaultBuilder(Context context, int alertId) {
            super(context);
            setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != onPositiveListener) {
                        onPositiveListener.onClick(dialog, which);
                    }
                }
            });
            setNegativeButton(R.string.dialog_button_no, null);
        }
    }

    private class AllStationResetBuilder extends DefaultBuilder {
        public AllStationResetBuilder(Context context) {
            super(context, ALERT_ID_ALL_STATION_RESET);
            setMessage(R.string.reset_all_station_befroe_scan);
            // Starting a scan takes three steps: show the progress dialog, mark the radio as
            // scanning, then bind a ScanConnection carrying the SCAN command ordinal.
            setPositiveButton(R.string.sp_SCAN_STATION_NORMAL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    displayAutoScanDialog();
                    fmradio.setScanning();
                    ScanConnection conn = new ScanConnection(getActivity()
                            .getApplicationContext(), FMRadioCommand.SCAN.ordinal());
                    conn.bindService(getActivity(), conn);
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, null);
        }
    }

    /**
     * Removes every station in the list through the station store and shows a single toast
     * whatever the list size; an empty list deletes nothing but still shows the toast.
     */
    private class StationDeleteBuilder extends DefaultBuilder {
        public StationDeleteBuilder(Context context, int messageId,
                final Collection<Station> deleteStationList) {
            super(context, ALERT_ID_STATION_DELETE);
            setMessage(messageId);
            setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (Station station : deleteStationList) {
                        unSaveStation(station);
                    }
                    showToastBox((String)getText(R.string.station_delete_toast));
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, null);
        }
    }

    private class FavoriteRemoveBuilder extends DefaultBuilder {
        public FavoriteRemoveBuilder(Context context, final Station station) {
            super(context, ALERT_ID_FAVORITE_REMOVE);
            setMessage(R.string.delete_this_favorite);
            setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((FavoriteStationInterface)getActivity()
                            .getApplicationContext()).updateFavorite(station, false);
                    showToastBox((String)getText(R.string.station_delete_toast));
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, null);
        }
    }

    /**
     * Single-choice list of sleep timer periods; choosing an entry applies it at once, and Cancel
     * leaves the timer unchanged.
     */
    private class SleepTimerBuilder extends AlertDialog.Builder {
        public SleepTimerBuilder(Context context, int period) {
            super(context);
            final String[] items = {
                    getString(R.string.sleep_timer_off), getString(R.string.autoquit_5min),
                    getString(R.string.autoquit_10min), getString(R.string.autoquit_30min),
                    getString(R.string.autoquit_hour)
            };
            setTitle(R.string.auto_stop);
            // Preselects the stored period, e.g. 600 is found at index 2; a value not in the
            // table, such as 900, gives a negative result and falls back to index 0, the off
            // entry.
            int select = Arrays.binarySearch(SLEEP_TIMER_PERIOD, period);
            if (select < 0) {
                select = 0;
            }
            setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses before doing the work, because a single-choice list does not close
                    // on its own when an item is clicked.
                    dismissAllowingStateLoss();
                    final String[] itemsMsg = {
                            getString(R.string.auto_stop_saved_off),
                            getString(R.string.autoquit_5min_msg,
                                    getString(R.string.sp_app_title_NORMAL)),
                            getString(R.string.autoquit_10min_msg,
                                    getString(R.string.sp_app_title_NORMAL)),
                            getString(R.string.autoquit_30min_msg,
                                    getString(R.string.sp_app_title_NORMAL)),
                            getString(R.string.autoquit_hour_msg,
                                    getString(R.string.sp_app_title_NORMAL))
                    };

                    // arg1 carries the period at the clicked index, e.g. which 3 sends 1800, and
                    // observers of the application-level StationObservable apply it; index 0 sends
                    // 0 for off.
                    Message msg = Message.obtain(null, FmRadioAppCommand.SLEEP_TIMER.ordinal(),
                            new int[] {0, 300, 600, 1800, 3600
                            }[which], 0);
                    ((StationObservable)getActivity().getApplicationContext())
                            .notifyObservers(msg);
                    showToastBox(itemsMsg[which]);
                    MLTLog.sendMLTLogAutoStopTimer(getActivity().getApplicationContext(), which);
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, null);
        }
    }

    /**
     * Information-only notice naming the current storage; OK just closes.
     */
    private class LowMemoryStartBuilder extends AlertDialog.Builder {
        public LowMemoryStartBuilder(Context context) {
            super(context, ALERT_ID_LOWMEMORY);
            setTitle(R.string.record_low_memory_title);
            setIconAttribute(android.R.attr.alertDialogIcon);
            setMessage(getString(R.string.low_memory_msg, StorageUtil.getName(context)));
            setPositiveButton(R.string.dialog_button_ok, null);
        }
    }

    private class IsRecordStopBuilder extends AlertDialog.Builder {
        public IsRecordStopBuilder(Context context) {
            super(context, ALERT_ID_IS_RECORD_STOP);
            setMessage(getString(R.string.is_record_stop_msg, StorageUtil.getName(context)));
            // Stop sends RECORD_STOP to the recorder's handler; the empty Cancel handler only
            // closes the dialog.
            setPositiveButton(R.string.sp_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((RecordingInterface)getActivity().getApplicationContext()).getRecord()
                            .sendMessage(
                                    Message.obtain(null, RecordCommand.RECORD_STOP.ordinal(), 0, 0));
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    /**
     * Lists the storages with the current one checked; a choice is saved to preferences, logged
     * and closes the dialog at once.
     */
    private class SetStorageBuilder extends AlertDialog.Builder {
        public SetStorageBuilder(final Context context) {
            super(context, ALERT_ID_SET_STORAGE);
            setTitle(R.string.record_storage);
            setSingleChoiceItems(StorageUtil.getStoragesList(context),
                    StorageUtil.getType(context), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StorageUtil.setPref(context.getApplicationContext(), which);
                            MLTLog.sendMLTLogStorage(context.getApplicationContext(), which);
                            dismissAllowingStateLoss();
                        }
                    });
            setNegativeButton(R.string.dialog_button_cancel, null);
        }
    }

    private class ShowEulaBuilder extends AlertDialog.Builder {
        public ShowEulaBuilder(final Context context) {
            super(context, ALERT_ID_SHOW_EULA);
            setIconAttribute(android.R.attr.alertDialogIcon);
            setTitle(R.string.record_warning);
            setMessage(getString(R.string.record_eula_msg, StorageUtil.getName(context)));
            // The "showed_eula" flag is written synchronously with commit before recording starts,
            // so it is already stored when the start command is handled.
            setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    preferences.edit().putBoolean("showed_eula", true).commit();

                    Message msg = Message.obtain(null, RecordCommand.RECORD_START.ordinal(), 0, 0);
                    // The recorder receives the current station's frequency string as the message
                    // object along with the RECORD_START command.
                    msg.obj = ((CurrentStationInterface)context.getApplicationContext())
                            .currentStation().getFrequencyString();
                    ((RecordingInterface)context.getApplicationContext()).getRecord()
                            .sendMessage(msg);
                }
            });
        }
    }

    private class IntennaWarningBuilder extends AlertDialog.Builder {
        public IntennaWarningBuilder(final Context context) {

            super(context, ALERT_ID_INTENNA_WARNING);
            setTitle(R.string.sp_app_title_NORMAL);
            // Layout ids are looked up by name in the "com.lge" package at runtime; the frame gets
            // a message row and a checkbox row inflated into it.
            int resId = getResources().getIdentifier("dialog_c_frame", "layout", "com.lge");
            int warningMsgId = getResources().getIdentifier("dialog_c_1", "layout", "com.lge");
            int checkBoxId = getResources().getIdentifier("dialog_c_11", "layout", "com.lge");
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            LinearLayout layout = (LinearLayout)inflater.inflate(resId, null);
            View warningMsg = inflater.inflate(warningMsgId, layout, true);
            View checkBoxMsg = inflater.inflate(checkBoxId, layout, true);
            TextView warningView = (TextView)warningMsg.findViewById(android.R.id.text1);
            warningView.setText(R.string.connect_earphones_for_performance);
            final CheckBox intennaCheckbox = (CheckBox)checkBoxMsg.findViewById(android.R.id.checkbox);
            setView(layout);
            setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the checkbox state to the radio model when OK is pressed; nothing is
                    // saved if the dialog is closed another way.
                    fmradio.setIntennaWarning(intennaCheckbox.isChecked());
                }
            });

        }
    }

    private class EditStationBuilder extends AlertDialog.Builder {
        public EditStationBuilder(final Context context, final Station station) {
            super(context, ALERT_ID_EDIT_STATION);
            final String[] items = {
                    getString(R.string.channel_edit),
                    getString(R.string.clear_station_name, 5),
                    getString(R.string.edit_freq)
            };
            final String[] cantEditItems = {
                    getString(R.string.channel_edit),
                    getString(R.string.edit_freq)
            };
            // Frequencies are stored in hundredths of a MHz, e.g. 10150 becomes "101.5 MHz".
            setTitle(String.format("%.1f", (float)station.getFrequency() / 100.0) + " MHz");
            // Stations that are not editable lose the middle item, so the same which value means a
            // different action in each list: 1 is clear name in the full list but edit frequency
            // in the short one. onPositiveListener must check isEdit to tell them apart.
            setItems(station.isEdit() ? items : cantEditItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAllowingStateLoss();
                    if (null != onPositiveListener) {
                        onPositiveListener.onClick(dialog, which);
                    }
                }
            });

            setNegativeButton(R.string.dialog_button_cancel, null);

        }
    }

    /**
     * option 0 edits the station name and any other value edits its frequency; OK hands the
     * trimmed text to sOnStationChangedListener.
     */
    private class EditNameFreqBuilder extends AlertDialog.Builder {
        DialogInterface.OnShowListener onShowListener = null;

        public EditNameFreqBuilder(Context context, final Station station, final int option) {
            super(context, ALERT_ID_EDIT_NAME_FREQ);
            final InputMethodManager imm = (InputMethodManager)context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Same runtime lookup of "com.lge" layouts as the intenna warning; the inflated row's
            // title is hidden so that only its edit field shows.
            int resId = getResources().getIdentifier("dialog_c_frame", "layout", "com.lge");
            int checkBoxId = getResources().getIdentifier("dialog_c_9", "layout", "com.lge");
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            LinearLayout layout = (LinearLayout)inflater.inflate(resId, null);
            View checkBoxMsg = inflater.inflate(checkBoxId, layout, true);
            TextView title = (TextView)checkBoxMsg.findViewById(android.R.id.text1);
            title.setVisibility(View.GONE);
            final EditText editText = (EditText)checkBoxMsg.findViewById(android.R.id.edit);
            setView(layout);
            if (option == 0) {
                setTitle(R.string.channel_edit);
                // An empty name is replaced by the default station_name text so the field is never
                // empty at the start, which keeps OK enabled.
                if (station.getName().length() > 0) {
                    editText.setText(station.getName());
                } else {
                    editText.setText(R.string.station_name);
                }
                // Passes a 32-byte UTF-8 limit to Utf8ByteLengthFilter for station names.
                editText.setFilters(new InputFilter[] {new Utf8ByteLengthFilter(context, imm,
                        editText, 32)});
            } else {
                // Locale.US forces '.' as the separator, which the text watcher strips when
                // parsing; e.g. 9810 becomes "98.1".
                String freqStr = String.format(Locale.US, "%.1f", (float)station.getFrequency() / 100.0);
                setTitle(freqStr + " MHz");
                editText.setText(freqStr);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The filter array replaces any default filters; DigitsKeyListener(false, true)
                // accepts only digits and a decimal point, with no sign.
                editText.setFilters(new InputFilter[] {
                        new Utf8ByteLengthFilter(context, imm, editText, 5),
                        new DigitsKeyListener(false, true)
                });
                // Keeps the keyboard out of full-screen extract mode so the dialog stays visible
                // while typing.
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            }

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    String newStr = cs + "";
                    if (option == 0) {
                        // An empty name disables OK.
                        setPositiveButtonEnable(newStr.length() > 0);
                    } else {
                        changeEditText(editText, newStr, start, before);
                        // Removes the point and appends "0" to get back to hundredths, e.g. "98.1"
                        // becomes "9810"; OK stays enabled for a frequency the app accepts or for
                        // the station's unchanged value.
                        int tempFreq = Integer.parseInt(newStr.replace(".", "") + "0");
                        setPositiveButtonEnable(((FreqInterface)getActivity()
                                .getApplicationContext()).isValidFreqByUser(tempFreq)
                                || station.getFrequency() == tempFreq);
                        // The hint keeps the original frequency visible when the field is cleared.
                        editText.setHint(String.format("%.1f",
                                (float)station.getFrequency() / 100.0));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAllowingStateLoss();
                    if (null != sOnStationChangedListener) {
                        sOnStationChangedListener.onStationChanged(editText.getText().toString()
                                .trim());
                    }
                }
            });
            setNegativeButton(R.string.dialog_button_cancel, null);

            // Runs once the window is visible, which the soft keyboard needs; selecting all text
            // means the first keystroke replaces the old value.
            onShowListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    imm.showSoftInput(editText, 0);
                    editText.selectAll();
                }
            };
        }

        public DialogInterface.OnShowListener getOnShowListener() {
            return onShowListener;
        }
    }

    /**
     * Undoes each registration from onCreateDialog; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two methods must stay
     * paired.
     */
    @Override
    public void onDestroyView() {
        FMLog.i(T, "onDestroyView()");
        ((StationObservable)getActivity().getApplicationContext())
                .removeObserver(fmradioAppMessenger);
        fmradio.removeObserver(fmradioChipsetMessenger);
        getActivity().unregisterReceiver(sdcardReceiver);
        super.onDestroyView();
    }

    private void showToastBox(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void unSaveStation(Station station) {
        ((StationStoreInterface)getActivity().getApplicationContext()).unsave(station);
    }

    /**
     * Closes the dialog once the radio has finished turning off or pausing; other chipset results
     * are only logged.
     */
    class RadioChipsetResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
            FMLog.d(T, "RadioChipsetResultHandler received " + cmd);
            switch (cmd) {
                case RADIO_OFF_FINISHED:
                case RADIO_PAUSE_FINISHED:
                    dismissAllowingStateLoss();
                    break;
            }
        }
    }

    /**
     * Lets other parts of the app close this alert by sending ALERT_DIALOG_DISMISS through the
     * application's StationObservable.
     */
    class RadioAppResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FmRadioAppCommand cmd = FmRadioAppCommand.getFmRadioAppCommand(msg.what);
            FMLog.d(T, "RadioAppResultHandler received " + cmd);
            switch (cmd) {
                case ALERT_DIALOG_DISMISS:
                    dismissAllowingStateLoss();
                    break;
            }
        }
    }
}
