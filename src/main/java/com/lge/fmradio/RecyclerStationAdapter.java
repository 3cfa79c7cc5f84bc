/*
 * Binds radio stations to a RecyclerView, one row per station plus a trailing footer row whenever
 * the list is not empty. Each bind formats the frequency and picks the name line, either from the
 * application's area table in the KR region or from live RDS data for the playing station. It then
 * switches the row between normal mode, which has a favorite toggle, and choice mode, which has a
 * selection checkbox. Selection is kept in a static SparseBooleanArray keyed by adapter position.
 * That map is shared by every adapter instance and by the holders' click handlers, so selections
 * outlive one adapter until cleared with setAllItemsChecked or replaced with
 * setSparseBooleanArray. Rows only change mode when they are rebound, because binding reads the
 * choice-mode flag that setChoiceMode sets.
 */
package com.lge.fmradio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.fmradio.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class RecyclerStationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "RecyclerStationAdapter";

    /**
     * Static, so all adapter instances and the static StationHolder share one selection map. Keys
     * are adapter positions, not frequencies, so an entry describes whichever station currently
     * sits at that index.
     */
    private static SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

    /**
     * View types returned by getItemViewType; only the last position is ever a footer.
     */
    private static final int TYPE_STATION = 1;
    private static final int TYPE_FOOTER = 2;

    private Context mContext;
    private ArrayList<Station> mStationsList;
    private ArrayList<String> areaList;

    private FmRadio mFmRadio = null;

    private boolean inChoiceMode = false;
    private LayoutInflater mLayoutInflater = null;
    private OnListItemClickListener onListItemClickListener = null;
    private OnCheckedChangeListener onCheckedChangeListener = null;
    private OnListItemLongClickListener onListItemLongClickListener = null;
    /**
     * Colors for the frequency text of ordinary stations and of the playing station. They are
     * assigned only when the constructor gets theme type 4; otherwise both keep the int default of
     * 0.
     */
    private int frequencyTextColor;
    private int frequencySelectedTextColor;

    /**
     * The station list is kept by reference, not copied, so later edits through setDeleteItems
     * also change the caller's list. The application context must implement RadioInterface or the
     * cast throws; the FmRadio it returns supplies the program service and radio text used by
     * setFrequency.
     */
    public RecyclerStationAdapter(final Context context, int themeType, ArrayList<Station> stations) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mStationsList = stations;
        mFmRadio = ((RadioInterface)mContext.getApplicationContext()).getFmRadio();

        if (themeType == 4) {
            frequencyTextColor = ThemeUtils.getColor(this.mContext, android.R.attr.textColorPrimary);
            frequencySelectedTextColor = ThemeUtils.getColor(this.mContext, android.R.attr.colorAccent);
        }
    }

    /**
     * Same as the three-argument constructor, but it also keeps the area names. setFrequency
     * indexes these by the saved station-area preference in the KR region, so this constructor
     * suits lists that take that path.
     */
    public RecyclerStationAdapter(final Context context, int themeType, ArrayList<Station> stations, ArrayList<String> areaList) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mStationsList = stations;
        mFmRadio = ((RadioInterface) mContext.getApplicationContext()).getFmRadio();

        this.areaList = areaList;

        if (themeType == 4) {
            frequencyTextColor = ThemeUtils.getColor(this.mContext, android.R.attr.textColorPrimary);
            frequencySelectedTextColor = ThemeUtils.getColor(this.mContext, android.R.attr.colorAccent);
        }
    }

    public void setOnCheckedItemListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.onListItemClickListener = listener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.onListItemLongClickListener = listener;
    }

    /**
     * Returns the shared static map itself, so a caller's changes affect every adapter.
     */
    public SparseBooleanArray getSparseBooleanArray() {
        return sparseBooleanArray;
    }

    /**
     * Replaces the static map for all instances, not only this one.
     */
    public void setSparseBooleanArray(SparseBooleanArray sparseBooleanArray) {
        RecyclerStationAdapter.sparseBooleanArray = sparseBooleanArray;
    }

    public boolean isInChoiceMode() {
        return inChoiceMode;
    }

    public Station getStation(int position) {
        return mStationsList.get(position);
    }

    /**
     * Fills both text views of a row. Frequency is stored in hundredths of a MHz: 10150 / 100
     * formats as "101.5", followed by the MHz_text string, or with the unit first for
     * right-to-left languages.
     */
    public void setFrequency(TextView frequencyName, TextView frequencyText, Station station) {
        if (Conveniences.isR2LLanguage()) {
            frequencyText.setText(mContext.getResources().getString(R.string.MHz_text)
                    + " " + String.format("%.1f", (double) station.getFrequency() / 100));
        } else {
            frequencyText.setText(
                    String.format("%.1f " + mContext.getResources().getString(R.string.MHz_text),
                            (double) station.getFrequency() / 100));
        }
        // Set frequency text color based on selected station
        frequencyText.setTextColor(
                getCurrentStation().equals(station) ? frequencySelectedTextColor : frequencyTextColor);
        // In the KR region the name comes from the application's area-specific station table. It
        // is looked up with the area name at the saved preference index and the station frequency.
        if (DeviceStatusCheckUtil.isRegionKR()) {
            int index = StorageUtil.loadPreferenceStationArea(mContext);
            // Index 0 skips the lookup entirely, leaving the name view's text and visibility as
            // they were.
            if (index != 0) {
                String stationName = ((CurrentStationInterface)mContext.getApplicationContext()).getStationName(areaList.get(index), station.getFrequency());
               
                // A missing name is shown as empty and the view is hidden, so the row collapses to
                // the frequency line.
                frequencyName.setText(stationName == null ? "" : stationName);
                
                if ((stationName == null) || stationName.equals("")) {
                    frequencyName.setVisibility(View.GONE);
                } else {
                    frequencyName.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Outside the KR region, live RDS data is used only for the station that is currently
            // playing.
            String programService = mFmRadio.currentProgramService();
            String stationName ="";

            // For the playing station with a non-empty program service, the stored name wins over
            // the program service, and radio text is appended after a bar. For example, name ""
            // with service "ABC" and text "News" gives "ABC | News".
            if (getCurrentStation().equals(station) && !programService.equals("")) {
                // Show the station name (or program service) followed by the radio text
                stationName = programService;
                String rdsInfo = "";

                if (!station.getName().equals("")) {
                    stationName = station.getName();
                }
                String radioText = mFmRadio.currentRadioText();
                if (!radioText.equals("")) {
                    rdsInfo = " | " + radioText;
                }
                frequencyName.setText(stationName + rdsInfo);
                stationName = stationName + rdsInfo;
            } else {
                // Other stations, and the playing one with no program service, show only their
                // stored name.
                frequencyName.setText(station.getName());
                stationName = station.getName();
            }
            // Hide the name view when there is nothing to show

            if (stationName.equals("")) {
	            frequencyName.setVisibility(View.GONE);
            } else {
              frequencyName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the footer layout for TYPE_FOOTER and the station row otherwise. The holder
     * captures the listener references and choice mode present at creation, so listeners set later
     * do not reach holders that already exist.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        View view;
        FMLog.d(TAG, "onCreateViewHolder() viewType = " + viewType);
        if (viewType == TYPE_FOOTER) {
            view = mLayoutInflater.inflate(R.layout.list_item_footer, parent, false);
            vh = new FooterViewHolder(view);
        } else {
            view = mLayoutInflater.inflate(R.layout.v4_row, parent, false);
            vh = new StationHolder(mContext,onListItemClickListener, onListItemLongClickListener, view, inChoiceMode);
        }
        return vh;
    }

    /**
     * Footer rows bind nothing. Station rows get their text, then the mode-specific controls,
     * click handlers and a background chosen by their place in the list.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FMLog.d(TAG, "onBindViewHolder() position = " + position);
        if (holder instanceof FooterViewHolder) {
            FMLog.d(TAG, "Footer View Holder");

        } else {
            StationHolder stationHolder = (StationHolder) holder;
            setFrequency(stationHolder.txtStationName, stationHolder.txtFrequency,
                    mStationsList.get(position));
            // Long-press is offered only outside choice mode.
            if (!isInChoiceMode()) {
                stationHolder.itemView.setLongClickable(true);
            } else {
                stationHolder.itemView.setLongClickable(false);
            }
            if (inChoiceMode) {
                stationHolder.stationCheckBox.setVisibility(View.VISIBLE);
                stationHolder.favoriteLayout.setVisibility(View.GONE);
                stationHolder.mFavoriteCheckBox.setVisibility(View.GONE);
                // In choice mode the divider inset leaves room for the checkbox: twice the
                // choice-mode divider padding plus the checkbox's current width. Right-to-left
                // languages swap the start and end padding.
                int startPadding = ((int)mContext.getResources().getDimension(R.dimen.divider_start_padding_choicemode))* 2 + stationHolder.stationCheckBox.getWidth();
                int endPadding = (int) mContext.getResources().getDimension(R.dimen.divider_end_padding_choicemode);
                if (Conveniences.isR2LLanguage()) {
                    stationHolder.mStationTextInfo.setPadding((int)mContext.getResources().getDimension(R.dimen.station_row_end_padding_choice_mode),0,0,0);
                    stationHolder.mDividerLayout.setPadding(endPadding, 0, startPadding, 0);
                } else {
                    stationHolder.mStationTextInfo.setPadding(0,0,(int)mContext.getResources().getDimension(R.dimen.station_row_end_padding_choice_mode),0);
                    stationHolder.mDividerLayout.setPadding(startPadding, 0, endPadding, 0);
                }
                // The checkbox state is read from the shared selection map, so a recycled row
                // shows the selection of its new position.
                if (sparseBooleanArray.get(position, false)) {
                    stationHolder.stationCheckBox.setChecked(true);
                } else {
                    stationHolder.stationCheckBox.setChecked(false);
                }

            } else {
                stationHolder.stationCheckBox.setVisibility(View.GONE);
                stationHolder.favoriteLayout.setVisibility(View.VISIBLE);
                stationHolder.mFavoriteCheckBox.setVisibility(View.VISIBLE);
                // Normal mode shows the favorite toggle, set from the station's stored favorite
                // flag.
                stationHolder.mFavoriteCheckBox.setChecked(mStationsList.get(position).isFavorite());
                if (Conveniences.isR2LLanguage()) {
                    stationHolder.mStationTextInfo.setPadding(0,0,(int)mContext.getResources().getDimension(R.dimen.station_row_start_padding_normalmode),0);
                } else {
                    stationHolder.mStationTextInfo.setPadding((int)mContext.getResources().getDimension(R.dimen.station_row_start_padding_normalmode), 0, 0, 0);
                }
                stationHolder.mDividerLayout.setPadding((int)mContext.getResources().getDimension(R.dimen.divider_start_end_padding_normalmode), 0, (int)mContext.getResources().getDimension(R.dimen.divider_start_end_padding_normalmode), 0);
            }
            // Tapping the favorite toggle writes the new state through the application's
            // FavoriteStationInterface and logs an on or off event. The station is looked up by
            // the position captured at bind time.
            stationHolder.mFavoriteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    ((FavoriteStationInterface) mContext.getApplicationContext())
                            .updateFavorite(mStationsList.get(position), checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        MLTLog.sendMLTLog(mContext.getApplicationContext(),
                                "FMRadio_Favorite",
                                MLTLog.FMRADIO_ON_INTEGER_KEY);
                    } else {
                        MLTLog.sendMLTLog(mContext.getApplicationContext(),
                                "FMRadio_Favorite",
                                MLTLog.FMRADIO_OFF_INTEGER_KEY);
                    }
                }
            });

            // when the DeleteMode set the check box listener for the check operation
            stationHolder.stationCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only when a checked-change listener is set. It flips the map entry for
                    // this position, mirrors the result on the checkbox, then reports the
                    // position.
                    if (onCheckedChangeListener != null && position != View.NO_ID) {
                        FMLog.d(TAG, " onClick() position = " + position);
                        if (!sparseBooleanArray.get(position, false)) {
                            // If current checkbox is not checked, it will be checked and the item will be selected
                            stationHolder.stationCheckBox.setChecked(true);
                            sparseBooleanArray.put(position, true);
                        } else {// If current checkbox is checked, it will be unchecked and the item will be deselected
                            stationHolder.stationCheckBox.setChecked(false);
                            sparseBooleanArray.put(position, false);
                        }
                        onCheckedChangeListener.onChecked(position);
                    }
                }
            });

            // Upward focus from the first row's favorite toggle goes to the scan menu item. Other
            // rows clear any id left from an earlier binding of the same view.
            if (position == 0) {
                stationHolder.mFavoriteCheckBox.setNextFocusUpId(R.id.menu_scan); // focus moves to menu layout
            } else {
                stationHolder.mFavoriteCheckBox.setNextFocusUpId(View.NO_ID);
            }

            // The first row, a lone row, the last station row and middle rows each get their own
            // foreground drawable. With one station getItemCount is 2, so position 0 takes the
            // lone-row branch.
            if (stationHolder.mContainer != null) {
                if (position == 0) {
                    if (getItemCount() == 2) {
                        stationHolder.mContainer.setForeground(
                                mContext.getDrawable(33687110));
                    } else {
                        stationHolder.mContainer.setForeground(
                                mContext.getDrawable(33687113));
                        stationHolder.list_divider.setVisibility(View.VISIBLE);
                    }
                } else if (position == (getItemCount() - 2)) { // last station row; the final item is always
                    // the added footer layout
                    stationHolder.mContainer.setForeground(
                            mContext.getDrawable(33687111));
                    // The last station row hides its divider; middle rows, and the first row of a
                    // longer list, show it.
                    stationHolder.list_divider.setVisibility(View.GONE);
                } else {
                    stationHolder.mContainer.setForeground(
                            mContext.getDrawable(33687112));
                    stationHolder.mContainer.setPadding(0, 0, 0, 0);
                    stationHolder.list_divider.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // returns the total count of the items in the list
        FMLog.d(TAG, "recycleview size = " + mStationsList.size());
        // With 5 stations this returns 6, putting the footer at position 5; with 0 stations it
        // returns 0.
        return mStationsList.size() > 0 ? mStationsList.size() + 1 : mStationsList.size();
        // If the list size is zero, no need to create the footer layout because the empty view will visible
    }

    @Override
    public int getItemViewType(int position) {
        // Because the footer is last, station positions run from 0 to getItemCount() - 2 and match
        // indexes in mStationsList.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_STATION;
    }

    /**
     * Takes a station index; the footer position lies outside the list.
     */
    public int getItemFrequency(int pos) {
        return mStationsList.get(pos).getFrequency();
    }

    /**
     * The application context must implement CurrentStationInterface.
     */
    private Station getCurrentStation() {
        return ((CurrentStationInterface)mContext.getApplicationContext())
                .currentStation();
    }

    // return the number of items selected in the list
    public int getCheckedItemCount() {
        int count = 0;
        // Only positions inside the current station list are counted, so map entries beyond its
        // size are ignored.
        for (int i = 0; i < mStationsList.size(); i++) {
            if(sparseBooleanArray.get(i, false))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Holder for the trailing footer row; it has no views of its own to bind.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Static nested class, so it reaches the outer static selection map directly but none of the
     * adapter's instance fields. Its child views are looked up once per inflated row and reused on
     * every bind.
     */
    static class StationHolder extends RecyclerView.ViewHolder {
        Drawable mStationBackground = null;
        boolean mNeedToInflate;
        private boolean inChoiceMode = false;
        private Context mContextHolder;
        private LinearLayout stationLayout, favoriteLayout, mContainer;
        private TextView txtFrequency;
        private TextView txtStationName;
        LinearLayout mStationTextInfo, mDividerLayout;
        private ImageView list_divider;
        private CheckBox stationCheckBox, mFavoriteCheckBox;

        private OnListItemClickListener onListItemClickListener;
        private OnListItemLongClickListener onListItemLongClickListener;

        public StationHolder(Context context, OnListItemClickListener onListItemClickListener,
                OnListItemLongClickListener onListItemLongClickListener, @NonNull View itemView,
                boolean inChoiceMode) {
            super(itemView);
            this.mContextHolder = context;
            this.onListItemClickListener = onListItemClickListener;
            this.onListItemLongClickListener = onListItemLongClickListener;
            this.inChoiceMode = inChoiceMode;
            stationLayout = (LinearLayout) itemView.findViewById(R.id.stationLayout);
            favoriteLayout = (LinearLayout) itemView.findViewById(R.id.favoriteLayout);
            stationCheckBox = (CheckBox) itemView.findViewById(R.id.chkStation);
            mFavoriteCheckBox = (CheckBox) itemView.findViewById(R.id.rowFavoriteBtn);
            txtFrequency = (TextView) itemView.findViewById(R.id.txtFrequency);
            txtStationName = (TextView) itemView.findViewById(R.id.txtStationName);
            mContainer = (LinearLayout) itemView.findViewById(R.id.container);
            mStationTextInfo = (LinearLayout) itemView.findViewById(R.id.station_info);
            mDividerLayout = (LinearLayout) itemView.findViewById(R.id.divider_layout);
            list_divider = (ImageView) itemView.findViewById(R.id.divider);

            // A row tap toggles the shared selection entry and checkbox for the holder's current
            // adapter position, then notifies the click listener; no choice-mode check is made
            // here. Taps are ignored while the holder has no adapter position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onListItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        FMLog.d(TAG, " onClick() position = " + getAdapterPosition());
                        if (!sparseBooleanArray.get(getAdapterPosition(), false)) {
                            // If current checkbox is not checked, it will be checked and the item will be selected
                            stationCheckBox.setChecked(true);
                            sparseBooleanArray.put(getAdapterPosition(), true);
                        } else {
                            // If current checkbox is checked, it will be unchecked and the item will be deselected
                            stationCheckBox.setChecked(false);
                            sparseBooleanArray.put(getAdapterPosition(), false);
                        }
                        onListItemClickListener.OnListItemClick(getAdapterPosition());
                    }
                }
            });

            // Long presses are reported as consumed even when no listener is set, so the view does
            // no further long-click handling.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onListItemLongClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onListItemLongClickListener.OnListItemLongClick(getAdapterPosition());
                    }
                    return true;
                }
            });
        }
    }

    // Notified when a station checkbox is toggled in choice mode.
    interface OnCheckedChangeListener {
        void onChecked(int selectedItem);
    }

    /**
     * Receives the adapter position of a tapped row, after its selection entry has been toggled.
     */
    public interface OnListItemClickListener {
        void OnListItemClick(int position);
    }

    public interface OnListItemLongClickListener {
        void OnListItemLongClick(int position);
    }

    /**
     * Sets every station position to the given state in the shared map; rows show the change only
     * after the adapter is notified.
     */
    public void setAllItemsChecked(boolean checked) {
        int position;
        for (position = 0; position < mStationsList.size(); position++) {
            sparseBooleanArray.put(position, checked);
        }
    }

    /**
     * Replaces the contents of the list held since construction rather than the reference, so the
     * caller's original list changes too. Notifying the adapter is left to the caller.
     */
    public void setDeleteItems(ArrayList<Station> stationList) {
            mStationsList.clear();
            mStationsList.addAll(stationList);
   }

    public void updateStationList() {

    }

    private void addAll(Collection<? extends Station> items) {
        ArrayList<Station> allStations = new ArrayList<Station>(items);
        Collections.sort(allStations, new Station.StationComparator());

        for (Station station : allStations) {
            saveStation(station);
        }
    }

    private void clear() {
        ((StationListInterface)mContext.getApplicationContext()).clearSavedStations();
    }

    private void saveStation(Station station) {
        ((StationStoreInterface)mContext.getApplicationContext())
                .save(station);
    }

    /**
     * Takes effect on the next bind. Holders already created keep the mode they were constructed
     * with in their own field.
     */
    public void setChoiceMode(boolean choiceMode) {
        inChoiceMode = choiceMode;
    }

}
