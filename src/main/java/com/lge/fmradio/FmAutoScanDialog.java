/*
 * Progress dialog shown during an automatic FM scan, displaying the latest frequency found.
 * onCreateDialog registers a Messenger with FmRadio, and onDestroyView removes it. SCAN_ONGOING
 * messages update the text, and SCAN_FINISHED or SCAN_FAIL close the dialog. The last frequency
 * found is saved across recreation; a recreated dialog closes itself if the scan is no longer
 * running. The Cancel button stops the scan by binding a ScanConnection with SCAN_STOP.
 */
package com.lge.fmradio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;

import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

public class FmAutoScanDialog extends DialogFragment {
    static public String T = "FmAutoScanDialog";

    private FmRadio fmradio;
    private Messenger fmradioMessenger = new Messenger(new RadioResultHandler());
    /**
     * Stays 0 until the first SCAN_ONGOING message; on restore, getValidFreq turns 0 into the last
     * played frequency or the band minimum.
     */
    private int searchedFrequency;
    /**
     * Set in onDestroyView so that a SCAN_FINISHED or SCAN_FAIL already queued does not dismiss
     * the dialog a second time.
     */
    private boolean isDialogDismiss = false;

    static FmAutoScanDialog newInstance() {
        FmAutoScanDialog dialog = new FmAutoScanDialog();
        FMLog.d(T, "dialog = " + dialog);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fmradio = ((RadioInterface) getActivity().getApplicationContext()).getFmRadio();
        fmradio.addObserver(getClass().getSimpleName(), fmradioMessenger);
        int freq = ((FreqInterface) getActivity().getApplicationContext()).getFreqMin();
        // A non-null state means the dialog is being recreated. If the scan has ended in the
        // meantime, the dialog is dismissed at once, but it is still built and returned below.
        if (savedInstanceState != null) {
            if (!fmradio.isScanning()) {
                dismissAllowingStateLoss();
            } else {
                freq = ((FreqInterface) getActivity().getApplicationContext()).getValidFreq(savedInstanceState.getInt("freq",
                        ((FreqInterface) getActivity().getApplicationContext()).getFreqMin()));
            }
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.sp_audo_scanning_NORMAL) + "\n"
                + composeFrequencyMessage(freq));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
                .getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send the scan stop command when the user touches the 'Cancel'
                // button in the progress dialog box.
                // Note : getActivity() may be null here.
                if (getActivity() != null) {
                    // The stop command is the ordinal of SCAN_STOP, carried by the ScanConnection
                    // and sent when it binds. The dialog itself then closes on SCAN_FINISHED or
                    // SCAN_FAIL.
                    ScanConnection conn = new ScanConnection(getActivity()
                            .getApplicationContext(), FMRadioCommand.SCAN_STOP.ordinal());
                    conn.bindService(getActivity(), conn);
                }
            }
        });
        // Together with setCanceledOnTouchOutside(false), this means Back and outside touches
        // leave the dialog open, so Cancel or a scan result is the normal way out.
        setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                // The headset hook key, or play/pause when a HiFi USB DAC is supported, closes the
                // dialog without sending SCAN_STOP. Returning false leaves the key event
                // unconsumed, so it is handled further.
                if ((KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode())
                            || ((KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event
                                    .getKeyCode()) && DeviceStatusCheckUtil
                                    .isSupportHifiUsbDac())) {
                    dismiss();
                }
                return false;
            }
        });
        return dialog;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("freq", searchedFrequency);
    }

    @Override
    public void onDestroyView() {
        fmradio.removeObserver(fmradioMessenger);
        isDialogDismiss = true;
        FMLog.d(T, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FMLog.d(T, "dialog = " + dialog);
        super.onDismiss(dialog);
    }

    class RadioResultHandler extends Handler {
        public void handleMessage(Message msg) {
            FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
            FMLog.d(T, "RadioResultHandler received: " + cmd + "(" + msg.arg1 + "," + msg.arg2 + ")");
            switch (cmd) {
                case SCAN_ONGOING:
                    searchedFrequency = msg.arg1;
                    // SCAN_ONGOING messages with a frequency of 0 or less update the saved value
                    // but not the text.
                    if (searchedFrequency > 0) {
                        setFrequencyMessage(searchedFrequency);
                    }
                    break;
                case SCAN_FINISHED:
                case SCAN_FAIL:
                    if (!isDialogDismiss) {
                        dismissAllowingStateLoss();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Formats in 10 kHz units with one decimal: 9750 becomes "97.5" followed by the MHz_text
     * string, or the MHz_text string first for right-to-left languages.
     */
    private String composeFrequencyMessage(int freq) {
        String frequencyMessage = null;
        if (Conveniences.isR2LLanguage()) {
            frequencyMessage = String.format("%s %.1f", getResources().getString(R.string.MHz_text),
                    freq / 100.0f);
        } else {
            frequencyMessage = String.format("%.1f %s", freq / 100.0f, getResources().getString(R.string.MHz_text));
        }
        return frequencyMessage;
    }

    public void setFrequencyMessage(int freq) {
        // The dialog can be null before it is created or after it is destroyed, and in that case
        // updates are skipped.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(getResources().getString(R.string.sp_audo_scanning_NORMAL)
                    + "\n" + composeFrequencyMessage(freq));
        }
    }
}
