/*
 * Shows a dialog that lists station areas, passed in as fragment arguments, and lets the user pick
 * one. ScanListAdapter tracks the highlighted row. OK stores that index as the station-area
 * preference and broadcasts a STATION_AREA_SET message carrying it to the application's station
 * observers; Cancel only closes. While the view exists the dialog keeps a Messenger registered
 * with FmRadio, so it can close itself when the radio starts turning off.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

import java.util.ArrayList;

public class ScanAlertDilog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ALERT_SET_ID = "set_id";
    private static final String STATION_AREA_LIST = "station_area_list";
    private static final String SELECTED_ITEM_POSITION = "slected_item_position";
    private static final int ALERT_ID_SET_STATION_AREA = 100;
    private ListView listView;
    private ScanListAdapter adapter;
    private ArrayList<String> list;
    private FmRadio fmradio;
    /**
     * The Handler is created with the fragment, so FmRadio events are delivered on the Looper of
     * the thread that constructed it.
     */
    private Messenger fmradioMessenger = new Messenger(new RadioResultHandler());
    private int selectedArea = 0;
    private Button okButton, cancelButton;

    /**
     * Puts the area list into the fragment arguments, so it is available again when the fragment
     * is recreated.
     */
    static ScanAlertDilog newInstance(ArrayList<String> stationList) {
        ScanAlertDilog f = new ScanAlertDilog();
        Bundle args = new Bundle();
        args.putInt(ALERT_SET_ID, ALERT_ID_SET_STATION_AREA);
        args.putStringArrayList(STATION_AREA_LIST, stationList);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        fmradio = ((RadioInterface)activity.getApplicationContext()).getFmRadio();
        // Registered under the class's simple name; the matching removeObserver runs in
        // onDestroyView.
        fmradio.addObserver(this.getClass().getSimpleName(), fmradioMessenger);
        // Restore the selected area from preferences or from the saved state
        if (savedInstanceState == null) {
            // On first show the selection starts from the saved preference. After recreation the
            // position saved in onSaveInstanceState wins, which keeps a row that was tapped but
            // not yet confirmed.
            selectedArea = StorageUtil.loadPreferenceStationArea(getActivity());
        } else {
            selectedArea = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
        }
        // selectedArea must be resolved before this call, because initializeLayoutElement hands it
        // to the adapter as the initial highlight.
        View view = initializeLayoutElement();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The adapter's selected position is both stored and sent as arg1 of the message,
                // so observers receive the same index that was persisted.
                StorageUtil.savePreferenceStationArea(getActivity(), adapter.getSelectedItemPosition());
                Message msg = Message.obtain(null, FmRadioAppCommand.STATION_AREA_SET.ordinal(),
                        adapter.getSelectedItemPosition(), 0);
                ((StationObservable)getActivity().getApplicationContext()).notifyObservers(msg);
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dismiss();
                    }
                });

        // Dismiss on headset hook, or on play/pause when a HiFi USB DAC is supported
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
                        || (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() && DeviceStatusCheckUtil
                        .isSupportHifiUsbDac())) {
                    dismiss();
                }
                // Returning false leaves the key event to default handling, even after the dialog
                // has been dismissed.
                return false;
            }
        });
        return builder.create();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (listView != null) {
            // Scrolls the list to bring the chosen area into view once state has been restored.
            listView.setSelection(selectedArea);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current pick rather than selectedArea, so taps made since creation
        // survive recreation.
        outState.putInt(SELECTED_ITEM_POSITION, adapter.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    private View initializeLayoutElement() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.v4_scan_dialog, null);
        listView = (ListView)view.findViewById(R.id.dialog_listview);
        listView.setOnItemClickListener(this);
        list = getArguments().getStringArrayList(STATION_AREA_LIST);
        adapter = new ScanListAdapter(getActivity(), R.layout.v4_scan_row, list);
        adapter.setSelectedItemPosition(selectedArea);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        fmradio.removeObserver(fmradioMessenger);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // A tap only moves the highlight; nothing is saved until OK.
        adapter.setSelectedItemPosition(pos);
        adapter.notifyDataSetChanged();
    }

    class RadioResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Maps the message code back to a radio command. RADIO_OFF_STARTED closes the dialog,
            // allowing state loss in case the activity has already saved its state. Other events
            // fall through to the default Handler behavior.
            FMRadioCommand event = FMRadioCommand.getFMRadioCommand(msg.what);
            switch (event) {
                case RADIO_OFF_STARTED:
                    // Close the dialog once the radio starts turning off
                    dismissAllowingStateLoss();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
