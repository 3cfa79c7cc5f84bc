/*
 * Shows a non-cancelable spinner while the radio switches state. On creation it registers a
 * Messenger as a radio observer. Any finished or failed on, off, resume or pause command closes
 * the dialog, and a one-second check also closes it if the radio is no longer switching.
 * onDestroyView unregisters the observer and drops the pending check.
 */
package com.lge.fmradio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.WindowManager;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

public class FmStatusProgressDialog extends DialogFragment {

    private FmRadio fmradio;

    private Messenger fmradioMessenger = new Messenger(new RadioResultHandler());
    private Handler handler = new Handler();

    public static FmStatusProgressDialog newInstance() {
        return new FmStatusProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fmradio = ((RadioInterface) getActivity().getApplicationContext()).getFmRadio();
        // Registered under the class's simple name; the Messenger's handler receives the radio
        // command results.
        fmradio.addObserver(getClass().getSimpleName(), fmradioMessenger);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getText(R.string.waiting_text));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Cancelability is set on the fragment, so back presses don't dismiss it.
        setCancelable(false);

        // Lets the dialog close even if no completion message reaches the observer after
        // registration.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Dismiss if the radio is no longer switching.
                if (!fmradio.isSwitching()) {
                    // The state-loss variant avoids the exception dismiss() throws once the
                    // activity has saved its state.
                    dismissAllowingStateLoss();
                }
            }
        }, 1000);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        fmradio.removeObserver(fmradioMessenger);
        // Null removes every pending callback, so the delayed check cannot run after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    class RadioResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);

            switch (cmd) {
                case RADIO_ON_FINISHED:
                case RADIO_ON_FAIL:
                case RADIO_OFF_FINISHED:
                case RADIO_OFF_FAIL:
                case RADIO_RESUME_FINISHED:
                case RADIO_RESUME_FAIL:
                case RADIO_PAUSE_FINISHED:
                case RADIO_PAUSE_FAIL:
                    dismissAllowingStateLoss();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
