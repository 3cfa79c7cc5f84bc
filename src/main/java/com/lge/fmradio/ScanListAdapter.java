/*
 * Renders a list of scan area names as single-choice rows, with a checked mark on one row and
 * dividers between rows. The adapter keeps the chosen position itself. getView marks the row whose
 * position equals that stored value and hides the divider only under the last row.
 */
package com.lge.fmradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.fmradio.util.ThemeUtils;

import java.util.ArrayList;

public class ScanListAdapter extends ArrayAdapter<String> {
    private Context mContext;

    private LayoutInflater inflater;

    private ArrayList<String> scan_area_list;

    /**
     * Starts at 0, so the first row is checked until a caller picks another.
     */
    private int mSelectedItemPosition = 0;

    public ScanListAdapter(Context context, int layoutResourceId,
            ArrayList<String> listRow) {
        super(context, layoutResourceId, listRow);
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scan_area_list = listRow;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        // Negative positions are ignored and the old choice stays; a position past the end is
        // stored, and then no row shows as checked.
        if (selectedItemPosition < 0) return;
        mSelectedItemPosition = selectedItemPosition;
    }

    public int getSelectedItemPosition() {
        // The setter already rejects negatives, so this guard only keeps the result at 0 or more.
        if (mSelectedItemPosition < 0) {
            return 0;
        }
        return mSelectedItemPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: each call inflates a fresh row, so no row keeps state from
        // an earlier position.
        View layout = inflater.inflate(R.layout.v4_scan_row, parent, false);
        TextView text = (TextView) layout.findViewById(R.id.scan_area_name);
        ImageView divider = (ImageView) layout.findViewById(R.id.divider);
        CheckedTextView button = (CheckedTextView) layout.findViewById(R.id.scanRadioButton);

        // The colour is resolved from the current theme's textColorPrimary on every call.
        text.setTextColor(ThemeUtils.getColor(
                getContext(), android.R.attr.textColorPrimary));

        text.setText(scan_area_list.get(position));
        if (position == mSelectedItemPosition) {
            button.setChecked(true);
        } else {
            button.setChecked(false);
        }

        // With 3 areas getCount() is 3, so row 2 hides its divider and rows 0 and 1 show theirs.
        if (position == getCount() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return layout;
    }
}
