/*
 * Shows a one-button alert explaining why the FM radio cannot run, taking the message from a
 * static map keyed by DeviceStatusCheckUtil status codes. newInstance stores the code in the
 * fragment arguments, and onCreateDialog looks the message up again from them. This lets a
 * recreated fragment rebuild the same dialog.
 */
package com.lge.fmradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.WindowManager;

import com.lge.fmradio.util.DeviceStatusCheckUtil;

public class FmStatusAlertDialog extends DialogFragment {

    private final static String MSG_INDEX = "msg_index";
    /**
     * Filled once at class load. The headset-disconnect message is fixed then, based on whether a
     * USB DAC is supported.
     */
    private static final SparseArray<Integer> statusList = new SparseArray<Integer>();
    static {
        statusList.put(DeviceStatusCheckUtil.BLUETOOTH_MODE, R.string.bluetooth_headset_connected_event);
        statusList.put(DeviceStatusCheckUtil.HEADSET_DISCONNECT,
                DeviceStatusCheckUtil.isSupportHifiUsbDac() ? R.string.notify_plug_in_earphones_usb_gender
                : R.string.notify_plug_in_earphones);
        statusList.put(DeviceStatusCheckUtil.CALL_MODE, R.string.sp_notify_call_NORMAL);
        statusList.put(DeviceStatusCheckUtil.LOW_BATTERY, R.string.sp_battery_low_NORMAL);
        statusList.put(DeviceStatusCheckUtil.AIRPLANE_MODE, R.string.sp_case_airplane_mode);
    }

    public FmStatusAlertDialog() {
    }

    /**
     * Returns null for any code without a message, so callers must check the result before showing
     * it.
     */
    public static FmStatusAlertDialog newInstance(int id) {
        if (statusList.get(id) == null) {
            return null;
        }

        FmStatusAlertDialog dialog = new FmStatusAlertDialog();
        Bundle args = new Bundle();
        args.putInt(MSG_INDEX, id);
        dialog.setArguments(args);

        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Relies on arguments set by newInstance; a fragment made with the bare constructor has no
        // arguments, and this lookup would fail.
        int msgIndex = getArguments().getInt(MSG_INDEX);
        builder.setMessage(statusList.get(msgIndex));

        // The listener is empty because AlertDialog buttons dismiss the dialog on their own.
        builder.setPositiveButton(R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog mdialog = builder.create();
        mdialog.setTitle(R.string.sp_app_title_NORMAL);
        mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        return mdialog;
    }

    /**
     * Lets callers see which status code an existing dialog is showing.
     */
    public int getMessageIndex() {
        return getArguments().getInt(MSG_INDEX);
    }
}
