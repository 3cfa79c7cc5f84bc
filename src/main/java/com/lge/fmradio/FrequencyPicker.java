/*
 * Asks for a frequency and returns it under the int extra "freq" with RESULT_OK. With no saved
 * stations it opens a free-entry dialog; otherwise it lists the saved stations, and that dialog's
 * negative button switches to free entry. Cancelling either dialog finishes without setting a
 * result. Frequencies are MHz times 100, so 98.5 MHz is 9850.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.StationListInterface;

public class FrequencyPicker extends Activity {

    /**
     * Parallel to the displayed list: freq[i] is the frequency of row i.
     */
    private int[] freq;
    /**
     * Shared by both dialogs: a row tapped in the list stays here if the user then switches to
     * free entry.
     */
    private int frequency = 0;
    private EditText input;

    public static final String T = FrequencyPicker.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frequency_picker);


        if (((StationListInterface)getApplicationContext()).getSavedCount() == 0) {
            FrequencyInputDialog();
        } else {
            FrequencyPickerDialog();
        }

    }

    public void FrequencyPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Relies on savedStationList() yielding exactly getSavedCount() stations, since both
        // arrays are sized from the count.
        int listSize = ((StationListInterface)getApplicationContext()).getSavedCount();
        String[] frequencyList = new String[listSize];
        freq = new int[listSize];
        int i = 0;
        for (Station s : ((StationListInterface)getApplicationContext()).savedStationList()) {
            freq[i] = s.getFrequency();
            frequencyList[i++] = s.getFrequencyString() + getString(R.string.MHz_text);
        }

        builder.setTitle(R.string.frequency_picker_title);
        // Item 0 shows as checked, and OK returns the checked station whether or not it was
        // tapped.
        builder.setSingleChoiceItems(frequencyList, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                frequency = freq[whichButton];
            }
        });

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent();
                frequency = freq[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
                i.putExtra("freq", frequency);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        builder.setNegativeButton(R.string.dialog_button_enter_frequency,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FrequencyInputDialog();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }

    public void FrequencyInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Limits entry to five characters of unsigned digits and a decimal point, enough for
        // 101.7.
        InputFilter[] inputfilter = {new InputFilter.LengthFilter(5), new DigitsKeyListener(false, true)};
        input.setFilters(inputfilter);

        builder.setView(input);

        builder.setTitle(R.string.frequency_input_dialog_title);


        builder.setPositiveButton(R.string.channel_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent();

                // Empty input leaves frequency as it was: 0 at first, or the station last tapped
                // in the list before switching to entry.
                if (input.getText() != null && input.getText().length() != 0) {
                    try {
                        // The float is scaled by 100 and truncated, so 98.5 becomes 9850; text
                        // such as a lone dot fails to parse and gives 0.
                        frequency = (int) (Float.parseFloat(input.getText().toString()) * 100);
                    } catch (NumberFormatException e) {
                        frequency = 0;
                    }
                }
                // Accepts 8750 to 10800 inclusive: 108 gives 10800 and is kept, while 108.1 gives
                // 10810 and becomes 0, which is still returned with RESULT_OK.
                if (frequency < 8750 || frequency > 10800)
                    frequency = 0;
                i.putExtra("freq", frequency);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        // Back or outside dismissal also finishes, so the activity does not remain open without a
        // dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
