/*
 * Backs the station list with a sorted copy of the saved stations and mirrors edits into the
 * application's station store: adding sorts the list and saves, removing unsaves, and clear wipes
 * the store. updateStationList reloads from the store through the base methods, so nothing is
 * saved or wiped in the process. Rows are recycled through ViewHolder, which shows a selection
 * checkbox in choice mode and a favourite checkbox otherwise. The current station is highlighted
 * and shown with its live programme name and radio text.
 */
package com.lge.fmradio;

import android.content.Context;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.Conveniences;

import java.util.ArrayList;
import java.util.Collection;

public class StationAdapter extends ArrayAdapter<Station> {

    private FmRadio mFmRadio = null;

    private int frequencyTextColor;
    private int frequencySelectedTextColor;

    int rowLayout;
    private Context mContext;

    private boolean inChoiceMode = false;

    private OnListItemClickListener onListItemClickListener = null;

    private OnListItemLongClickListener onListItemLongClickListener = null;

    /**
     * The position comes from the tag getView sets on each row; a click listener must be set
     * before any row is clicked, as it is not null-checked.
     */
    final View.OnClickListener stationLayoutListener = new View.OnClickListener() {
        public void onClick(View view) {
            int position = (Integer) view.getTag();

            onListItemClickListener.OnListItemClick(position);
        }
    };

    /**
     * Returns true to consume the long press; like the click listener, its callback must be set
     * first.
     */
    final View.OnLongClickListener stationLayoutLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            int position = (Integer) view.getTag();

            onListItemLongClickListener.OnListItemLongClick(position);

            return true;
        }
    };

    /**
     * The checkbox has already toggled when this runs, so isChecked is the new favourite state for
     * the station tagged in getView.
     */
    final View.OnClickListener favoriteCheckBoxListener = new View.OnClickListener() {
        public void onClick(View view) {
            Station station = (Station) view.getTag();
            CheckBox favoriteBtn = (CheckBox) view;

            ((FavoriteStationInterface)mContext.getApplicationContext()).updateFavorite(station, favoriteBtn.isChecked());
        }
    };

    /**
     * A version of 4 selects the v4 colour pair, and any other value selects the default pair. The
     * initial items are copied into a new ArrayList.
     */
    public StationAdapter(Context context, int rowLayout, int version) {
        super(context, rowLayout, new ArrayList<Station>(((StationListInterface) context.getApplicationContext()).savedStationList()));
        mFmRadio = ((RadioInterface) context.getApplicationContext()).getFmRadio();

        this.rowLayout = rowLayout;

        if (version == 4) {
            frequencyTextColor = getContext().getResources().getColor(R.color.v4_textFrequncyColor);
            frequencySelectedTextColor = getContext().getResources().getColor(R.color.v4_textFrequncyselectedColor);
        } else {
            frequencyTextColor = getContext().getResources().getColor(R.color.textFrequncyColor);
            frequencySelectedTextColor = getContext().getResources().getColor(R.color.textFrequncyselectedColor);
        }
        mContext = context;
    }

    public void setListItemClickListener(OnListItemClickListener listener) {
        onListItemClickListener = listener;
    }

    public void setListItemLongClickListener(OnListItemLongClickListener listener) {
        onListItemLongClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Station station = getItem(position);

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater;

            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(rowLayout, null);
            holder = new ViewHolder(v); //뷰 객체를 ViewHolder에 전달하여 초기화한다.
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Tags are reset on every bind because a recycled row may still carry another position and
        // station.
        holder.stationLayout.setTag(position);

        holder.mFavoriteCheckBox.setTag(station); //holder에 station을 넘겨주어 holder가 포함된 view에 station정보를 넘겨준다

        if (inChoiceMode) {
            holder.setInChoiceMode(station);
        } else {
            holder.setOutChoiceMode(station);
        }

        holder.setFrequency(station);

        // Only the first row links its favourite button upward to the scan menu; the others clear
        // any link that a recycled first row may still hold.
        if (position == 0)
            holder.initFirstFavoriteBtnFocus();
        else
            holder.mFavoriteCheckBox.setNextFocusUpId(View.NO_ID);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // The station frequency is used as the item id
    @Override
    public long getItemId(int position) {
        // Out-of-range positions return -1 instead of throwing.
        if (position < 0 || getCount() <= position) {
            return -1;
        }
        return getItem(position).getFrequency();
    }

    /**
     * Builds a fresh Station for that frequency, so removal depends on Station.equals matching it
     * to the stored one; remove also unsaves it.
     */
    public void removeById(long id) {
        remove(Station.newStation(getContext(), (int) id));
    }

    @Override
    public void add(Station station) {
        super.add(station);
        // Sorting after each add keeps the list ordered by StationComparator wherever the items
        // land.
        sort(new Station.StationComparator());
        saveStation(station);
    }

    @Override
    public void addAll(Collection<? extends Station> collection) {
        super.addAll(collection);
        sort(new Station.StationComparator());
        for (Station station : collection) {
            saveStation(station);
        }
    }

    @Override
    public void addAll(Station... items) {
        super.addAll(items);
        sort(new Station.StationComparator());
        for (Station station : items) {
            saveStation(station);
        }
    }

    @Override
    public void clear() {
        // Wipes the store as well as the list; updateStationList avoids this by calling
        // super.clear.
        super.clear();
        ((StationListInterface)mContext.getApplicationContext()).clearSavedStations();
    }

    @Override
    public void insert(Station station, int index) {
        // The index is ignored: insertion goes through add, which sorts and saves.
        add(station);
    }

    @Override
    public void remove(Station station) {
        super.remove(station);
        unSaveStation(station);
    }

    /**
     * Only marks the station; no change notification is sent, so the row updates on its next bind.
     */
    public void setItemChecked(int position, boolean value) {
        getItem(position).setChecked(value);
    }

    public void setChoiceMode(boolean inChoiceMode) {
        this.inChoiceMode = inChoiceMode;
    }

    public void updateStationList() {
        Collection<Station> savedStationList = ((StationListInterface)mContext.getApplicationContext()).savedStationList();

        // Uses the base clear and addAll so the store is neither wiped nor re-saved while
        // reloading; the items keep the store's order and are not re-sorted here.
        super.clear();
        super.addAll(savedStationList);
    }

    private Station getCurrentStation() {
        return ((CurrentStationInterface)mContext.getApplicationContext()).currentStation();
    }

    private void saveStation(Station station) {
        ((StationStoreInterface)mContext.getApplicationContext()).save(station);
    }

    private void unSaveStation(Station station) {
        ((StationStoreInterface)mContext.getApplicationContext()).unsave(station);
    }

    @SuppressWarnings("hiding")
    public class ViewHolder {
        LinearLayout stationLayout;
        FrameLayout favoriteLayout;
        CheckBox stationCheckBox;
        CheckBox mFavoriteCheckBox;
        TextView txtFrequency;
        TextView txtStationName;

        public ViewHolder(View v) {
            stationLayout = (LinearLayout) v.findViewById(R.id.stationLayout); //생성자로 전달받은 view로 부터 멤버변수를 초기화한다.
            favoriteLayout = (FrameLayout) v.findViewById(R.id.favoriteLayout);
            stationCheckBox = (CheckBox) v.findViewById(R.id.chkStation);
            mFavoriteCheckBox = (CheckBox) v.findViewById(R.id.rowFavoriteBtn);
            txtFrequency = (TextView) v.findViewById(R.id.txtFrequency);
            txtStationName = (TextView) v.findViewById(R.id.txtStationName);
            stationLayout.setOnClickListener(stationLayoutListener);

            // The long-click listener is attached only when the build's target-operator property
            // matches one value.
            if (SystemProperties.get("ro.build.target_operator").equals("CMCC"))
                stationLayout.setOnLongClickListener(stationLayoutLongClickListener);

            mFavoriteCheckBox.setOnClickListener(favoriteCheckBoxListener);
        }

        /**
         * Each mode setter sets every property the other one changes, since a recycled row may
         * come from either mode.
         */
        public void setInChoiceMode(Station station) {
            stationLayout.setClickable(false);
            stationLayout.setLongClickable(false);
            stationLayout.setFocusable(false);

            stationCheckBox.setChecked(station.isChecked());
            stationCheckBox.setVisibility(View.VISIBLE);
            favoriteLayout.setVisibility(View.GONE);
        }

        public void setOutChoiceMode(Station station) {
            stationLayout.setClickable(true);
            stationLayout.setLongClickable(true);
            stationLayout.setFocusable(true);

            if (stationCheckBox.getVisibility() == View.VISIBLE) {
                stationCheckBox.setVisibility(View.GONE);
            }

            mFavoriteCheckBox.setChecked(station.isFavorite());
            favoriteLayout.setVisibility(View.VISIBLE);
        }

        public void setFrequency(Station station) {

            // Right-to-left languages put the unit before the number; 9850 shows as 98.5, with the
            // default locale's decimal separator.
            if (Conveniences.isR2LLanguage()) {
                txtFrequency.setText(getContext().getResources().getString(R.string.MHz_text) + String.format(" %.1f", station.getFrequency() / 100.0));
            } else {
                txtFrequency.setText(String.format("%.1f " + getContext().getResources().getString(R.string.MHz_text), station.getFrequency() / 100.0));
            }


            // The current station is drawn in the selected colour and the others in the normal
            // one.
            txtFrequency.setTextColor(getCurrentStation().equals(station) ? frequencySelectedTextColor : frequencyTextColor);

            String tempName = mFmRadio.currentProgramService();

            // For the current station with a nonempty programme service name, the saved name is
            // used if set, else the live name, followed by the radio text after " | " when
            // present: an empty name, service X and text Y give "X | Y".
            if (getCurrentStation().equals(station) && !(tempName.equals(""))) {
                tempName = !station.getName().equals("") ? station.getName() : tempName;

                String tempRadioText = mFmRadio.currentRadioText();
                tempRadioText = tempRadioText.equals("") ? "" : " | " + tempRadioText;

                txtStationName.setText(tempName + tempRadioText);
            } else {
                txtStationName.setText(station.getName());
            }
        }

        public void initFirstFavoriteBtnFocus() {
            mFavoriteCheckBox.setNextFocusUpId(R.id.menu_scan);
        }
    }

    /**
     * Callbacks receive the row position taken from the clicked row's tag.
     */
    public interface OnListItemClickListener {
        public void OnListItemClick(int position);
    }

    public interface OnListItemLongClickListener {
        public void OnListItemLongClick(int position);
    }
}
