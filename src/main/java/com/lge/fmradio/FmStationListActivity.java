/*
 * Shows the saved FM stations in a RecyclerView and lets the user tune, rename, change the
 * frequency of, delete and rescan them. Commands go out to FMRadioCommanderService through a bound
 * Messenger in sendToService. Results come back on two Handlers registered as observers. One is on
 * the FmRadio model, for tune, seek, scan, RDS and radio-off events; the other is on the
 * application, for station-list changes and toasts. A selection mode, held by the adapter, swaps
 * the on-air row for a delete/cancel bar and a selected-count title, and its checked positions
 * survive recreation through onSaveInstanceState. The activity finishes itself if the radio is off
 * or switching at onStart, or when the radio reports RADIO_OFF_STARTED or RADIO_PAUSE_ANNOUNCE.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import android.widget.TopButtonLayout;

import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.RecyclerViewEmptyDecoration;
import com.lge.fmradio.util.StorageUtil;
import com.lge.fmradio.util.ThemeUtils;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.lgdynamicactionbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the selected-count titles, the check-all box and the delete and
 * cancel buttons; onClick tells them apart by view id.
 */
public class FmStationListActivity extends Activity implements View.OnClickListener {
    private static final String T = "FmStationListActivity";
    private RecyclerStationAdapter adapter = null;
    private RecyclerView mListView;
    private TextView mNoContentsText = null;
    private View mNoContentsView;
    private View actionView = null;
    private Button mDeleteBtn = null;
    private Button mCancelBtn = null;
    private FmRadio fmradio = null;

    /**
     * Receives application events (STATION_CHANGED, TOAST_DISPLAY), while fmradioChipsetMessenger
     * receives radio results; each wraps a Handler created with this instance.
     */
    private Messenger fmradioAppMessenger = new Messenger(new FmRadioAppObserverHandler());
    private Messenger fmradioChipsetMessenger = new Messenger(new RadioResultHandler());
    // Messengers registered by the last instance, removed before registering again
    private static Messenger tmp_fmradioAppMessenger = null;
    private static Messenger tmp_fmradioChipsetMessenger = null;

    /**
     * Set only in onServiceConnected and cleared on disconnect; sendToService checks mBound rather
     * than this reference before sending.
     */
    Messenger mServiceMessenger = null;
    private FmRadioHookKey hookKeyInstance = null;
    private ArrayList<String> areaList = null;
    private LinearLayout mDummySpace15Dp;

    /**
     * Local copy of the saved stations, replaced by each getSavedStationList call and changed in
     * place by scan results, so it can differ from the store until the next reload.
     */
    private ArrayList<Station> mStationsList = null;
    /**
     * Reused across delete taps; it is cleared and refilled rather than reallocated.
     */
    ArrayList<Station> deleteStationList = null;
    private static boolean sDeleteIteration = true;
    /**
     * Set true when the frequency of the currently tuned station is edited in
     * displayEditNameFreqDialog; nothing in this class resets it.
     */
    public static boolean sFrequencyEdited = false;
    private TopButtonLayout mTopButton = null;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private TextView mTitleMultiSelectionMode;
    private TextView mTitleMultiSelectionExpandMode;
    private CheckBox mCheckAll;
    private LinearLayout toolbarContent;
    private int actionBarDisplayOptions;

    /**
     * Redraws the on-air text from the application's current station, with unit, and then
     * refreshes every row so rows that depend on the tuned station redraw.
     */
    private void updateTunedFrequency(int frequencyInKHz) {
        FMLog.v(T, "updateTunedFrequency(" + frequencyInKHz + ")");
        ((TextView) findViewById(R.id.onAirFrequency)).setText(getCurrentStation()
                .getFrequencyStringWithUnit(this.getResources()));
        adapter.notifyDataSetChanged();
    }

    /* FMRadioCommanderService Service Binder */
    boolean mBound;
    /**
     * Holds the last toast so showToastBox can cancel it before showing the next one.
     */
    private Toast toast = null;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FMLog.i(T, "onServiceConnected()");
            // Wraps the service binder so later Messages reach the service's handler.
            mServiceMessenger = new Messenger(service);
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceMessenger = null;
            mBound = false;
        }
    };


    @Override
    public void onStart() {
        FMLog.i(T, "onStart");
        super.onStart();

        // Incremented here and decremented in onStop, so each visible start/stop pair leaves the
        // shared count balanced.
        DeviceStatusCheckUtil.sActivityCount++;

        Intent intent = new Intent(this, FMRadioCommanderService.class);
        intent.setPackage("com.lge.fmradio");
        // Binding is asynchronous: mBound stays false until onServiceConnected runs, so a
        // sendToService call made before then is logged and dropped.
        bindService(intent, mConnection, Context.BIND_IMPORTANT);

        // The chipset observer is attached only while the radio is fully on. If it is off or
        // switching, the app observer added in onCreate is removed and the activity closes instead
        // of showing a stale list.
        if (fmradio.isOn() && !fmradio.isSwitching()) {
            // add observer
            if (tmp_fmradioChipsetMessenger != null) {
                fmradio.removeObserver(tmp_fmradioChipsetMessenger);
            }
            // Registers under the simple class name, then records this messenger in the static
            // field so the next instance can remove it before adding its own.
            fmradio.addObserver(getClass().getSimpleName(), fmradioChipsetMessenger);
            tmp_fmradioChipsetMessenger = fmradioChipsetMessenger;

            // Brings the on-air row up to date, since tuning may have happened while the activity
            // was stopped.
            updateTunedFrequency(fmradio.currentFrequency());
        } else {
            // finish if FM is not turned on which means FM has already
            // finished.
            ((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
            finish();
        }

        // Recreated on every start, because onDestroy's restoreMemberVariable nulls it.
        hookKeyInstance = new FmRadioHookKey(getApplicationContext());
    }

    public void sendToService(FMRadioCommand command) {
        sendToService(command, 0);
    }

    public void sendToService(FMRadioCommand command, int arg1) {
        if (!mBound) {
            FMLog.e(T, "sendToService(" + command + "," + arg1
                    + "): not bound to service");
            return;
        }
        // The command is carried as its ordinal in what and the argument in arg1, for example the
        // target frequency for TUNE; arg2 is always 0.
        Message msg = Message.obtain(null, command.ordinal(), arg1, 0);
        // Tags every command from this screen with cause "list_ui" in the message's data bundle.
        msg.getData().putString("cause", "list_ui");

        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FMLog.i(T, "onCreate()");

        // Must come first, because every findViewById below depends on this layout.
        setContentView(R.layout.station);
        // add observer
        if (tmp_fmradioAppMessenger != null) {
            ((StationObservable) getApplicationContext()).removeObserver(tmp_fmradioAppMessenger);
        }
        ((StationObservable) getApplicationContext()).addObserver(
                this.getClass().getSimpleName(), fmradioAppMessenger);
        tmp_fmradioAppMessenger = fmradioAppMessenger;

        RadioInterface radio = (RadioInterface) getApplicationContext();
        // fmradio is assigned here, and onStart reads it; the platform runs onCreate before
        // onStart, so it is non-null there.
        fmradio = radio.getFmRadio();

        // set frequency on AirRow
        ((TextView) findViewById(R.id.onAirFrequency)).setText(
                String.format("%.1f", (double) getCurrentStation().getFrequency() / 100)
                        + " ");

        mTopButton = (TopButtonLayout) findViewById(R.id.topButton);
        mTopButton.getTopButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mTopButton != null) {
                    mListView.smoothScrollToPosition(0);
                }
            }
        });

        // set stationList
        mStationsList = getSavedStationList();
        // Korean-region builds pass the area list to the adapter as well; the same list later
        // supplies the app bar subtitle.
        if(DeviceStatusCheckUtil.isRegionKR()) {
            areaList = ((CurrentStationInterface) getApplicationContext()).getAreaList();
            adapter = new RecyclerStationAdapter(this,
                    4, mStationsList, areaList);
        }
        else {
            adapter = new RecyclerStationAdapter(this,
                    4, mStationsList);
        }

        mListView = (RecyclerView) findViewById(R.id.list_item);
        mNoContentsView = findViewById(R.id.no_contents_view);

        // Kept in a field; it is added to the list before the layout manager and adapter are set.
        mRecyclerViewEmptyDecoration = new RecyclerViewEmptyDecoration(this);
        mListView.addItemDecoration(mRecyclerViewEmptyDecoration);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mListView.setLayoutManager(llm);
        mListView.setAdapter(adapter);

        // set onclick listener
        adapter.setOnListItemClickListener(new RecyclerStationAdapter.OnListItemClickListener() {

            @Override
            public void OnListItemClick(int position) {
                // set station
                if (false == isInChoiceMode()) {
                    sendToService(FMRadioCommand.TUNE, adapter.getStation(position).getFrequency());
                } else {
                    onSelectionStateChanged();
                }
                adapter.notifyItemChanged(position);
            }
        });

        // set onlong click listener
        adapter.setOnListItemLongClickListener(new RecyclerStationAdapter.OnListItemLongClickListener() {

            @Override
            public void OnListItemLongClick(int position) {
                // set choicemode
                if (false == isInChoiceMode()) {
                    // With exactly one station, a long press skips selection mode and opens the
                    // delete confirmation for that station.
                    if (mStationsList.size() == 1) {
                        // delete stations
                        deleteSavedStation();
                    } else {

                        // Checks only the pressed row, then enters selection mode with
                        // clearAllCheckedItems false so this pre-checked row is kept.
                        SparseBooleanArray checkedArray = new SparseBooleanArray();
                        checkedArray.put(position, true);
                        adapter.setSparseBooleanArray(checkedArray);
                        // start selection mode
                        startSelectionMode(false);
                    }
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Delete");
                }
            }
        });

        // Order matters: the toolbar views must exist before initializeLayoutElement, because its
        // updateStations call runs stopSelectionMode and then updateActionBarSelection, which uses
        // appbarLayout, toolbarContent and the title views.
        initializeToolbarLayout();
        initializeLayoutElement();
        DeviceStatusCheckUtil.initScreenMode(this);

        // Restored after initializeLayoutElement, because updateStations inside it always leaves
        // selection mode; doing this earlier would be undone.
        if (savedInstanceState != null && savedInstanceState.getBoolean("inChoiceMode", false)) {
            List<Integer> selectedPositions = savedInstanceState
                    .getIntegerArrayList("checkedItemPositions");
            SparseBooleanArray sparseArray = new SparseBooleanArray();
            // A null or empty saved list still enters selection mode, with nothing checked.
            if (selectedPositions != null && selectedPositions.size() != 0) {
                for (int position : selectedPositions) {
                    sparseArray.put(position, true);
                }
            }
            adapter.setSparseBooleanArray(sparseArray);
            startSelectionMode(false);
            onSelectionStateChanged();
        }

        // Registered after restoring the selection, so each later checkbox change refreshes the
        // count and redraws all rows.
        adapter.setOnCheckedItemListener(new RecyclerStationAdapter.OnCheckedChangeListener() {
            @Override
            public void onChecked(int position) {
                onSelectionStateChanged();
                adapter.notifyDataSetChanged();
            }
        });

        mListView.addOnScrollListener(mListScrollListener);

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int offset) {
                int configOrientation = getResources().getConfiguration().orientation;
                float multiSelectionAlpha = 0.0f;
                float multiSelectionExpandAlpha = 0.0f;
                // proportion is 1 when offset is 0 and 0 when offset equals minus the total scroll
                // range. With range 200 and offset -160, proportion is 0.2, the small title gets
                // alpha 1-0.4=0.6 and the large title 0. With offset -100, proportion is 0.5, the
                // small title gets alpha 0 and the large one 2*(0.5-0.4)=0.2.
                if (configOrientation == Configuration.ORIENTATION_PORTRAIT
                        && layout.getTotalScrollRange() > 0) {
                    float proportion = 1.0f + offset / (float) layout.getTotalScrollRange();
                    if (proportion < 0.6f) {
                        multiSelectionAlpha = 2.0f * (proportion);
                    } else {
                        multiSelectionAlpha = 1.0f;
                    }
                    if (proportion >= 0.4f) {
                        multiSelectionExpandAlpha = 2.0f * (proportion - 0.4f);
                    }
                    mTitleMultiSelectionMode.setAlpha(1.0f - multiSelectionAlpha);
                    mTitleMultiSelectionExpandMode.setAlpha(multiSelectionExpandAlpha);
                } else {
                    mTitleMultiSelectionMode.setAlpha(1.0f);
                    mTitleMultiSelectionExpandMode.setAlpha(0.0f);
                }
                // no list contents text view animation
                if (mNoContentsView != null
                        && mNoContentsView.getVisibility() == View.VISIBLE) {
                    // Lifts the empty-list view by the visible part of the app bar: with range 200
                    // and offset -50 the bottom margin becomes 150.
                    int marginBottom = layout.getTotalScrollRange() + offset;
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mNoContentsView
                            .getLayoutParams();
                    margin.bottomMargin = marginBottom;
                    mNoContentsView.setLayoutParams(margin);
                }
            }

            @Override
            public void onTitlePaddingChanged(AppBarLayout layout, int leftPadding, int rightPadding) {
            }
        });
    }

    /**
     * Assumes mStationsList holds at least one entry. It builds a one-element list with a fresh
     * Station for the first entry's frequency and opens the delete dialog in single-delete mode
     * (1).
     */
    private void deleteSavedStation() {
        FMLog.d(T, "onOptionsItemSelected(menu_delete) : this case, list item is only one");
        ArrayList<Station> stationList = new ArrayList<Station>();
        stationList.add(Station.newStation(this, mStationsList.get(0).getFrequency()));
        FmAlertDialog newDialog = FmAlertDialog.newInstanceStationDelete(1, stationList);
        newDialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
    }

    private void initializeToolbarLayout() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        setActionBar(mToolbar);
        // The app bar starts collapsed, which in portrait makes the small title fully opaque
        // according to the offset listener.
        mAppBarLayout.setExpanded(false);

        toolbarContent = (LinearLayout) findViewById(R.id.delete_header_id);
        mCheckAll = (CheckBox) findViewById(R.id.checkAll);
        mTitleMultiSelectionMode = (TextView) findViewById(R.id.theNumberOfSelection);
        mTitleMultiSelectionExpandMode = (TextView) findViewById(R.id.theNumberOfSelection_large);
        appbarLayout = (RelativeLayout) findViewById(R.id.appbar_title_layout);
        // Both titles route to onClick, which toggles the check-all box and then applies it.
        mTitleMultiSelectionMode.setOnClickListener(this);
        mTitleMultiSelectionExpandMode.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both the mode flag and the checked positions are saved; onCreate only reads the
        // positions when the flag is true.
        outState.putBoolean("inChoiceMode", isInChoiceMode());
        SparseBooleanArray checkedItemPositions = adapter.getSparseBooleanArray();
        if (checkedItemPositions != null) {
            ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
            // Walks the sparse array backwards and keeps only true entries, so positions are
            // stored in descending order; the order does not matter on restore because they go
            // back into a SparseBooleanArray.
            for (int index = checkedItemPositions.size() - 1; index >= 0; --index) {
                if (checkedItemPositions.valueAt(index)) {
                    checkedPositions.add(checkedItemPositions.keyAt(index));
                }
            }
            outState.putIntegerArrayList("checkedItemPositions", checkedPositions);
        }
    }

    private void initializeLayoutElement() {
        initializeNoContentsLayout();
        initializeCommandButtons();
        // false: the adapter was just given the list in onCreate, so only the mode, delete button
        // and empty view need setting.
        updateStations(false);
    }

    private RelativeLayout appbarLayout = null;
    private RecyclerViewEmptyDecoration mRecyclerViewEmptyDecoration;
    private void initializeNoContentsLayout() {
        mDummySpace15Dp = (LinearLayout) findViewById(R.id.dummyspace15dp);

        mNoContentsText = (TextView) findViewById(R.id.no_contents_textview);
        mNoContentsText.setFocusable(false);
        String noContentsString = getResources().getString(R.string.no_station_saved);
        // The string is expected to contain "(+)" with "+" not at its start. The span below covers
        // indexPlus-1 to indexPlus+2, the three characters "(+)", and replaces them with the scan
        // icon.
        int indexPlus = noContentsString.indexOf("+");
        SpannableStringBuilder ssb = new SpannableStringBuilder(noContentsString);

        Drawable noStationAddDrawable = getResources().getDrawable(R.drawable.fm_radio_scan);
        // The icon is tinted with the theme accent and sized to the text height so it sits inline
        // with the text.
        noStationAddDrawable.setTint(ThemeUtils.getColor(this, android.R.attr.colorAccent));
        int textSize = (int) mNoContentsText.getTextSize();
        noStationAddDrawable.setBounds(0, 0, textSize, textSize);
        ssb.setSpan(new ImageSpan(noStationAddDrawable, ImageSpan.ALIGN_BOTTOM),
                indexPlus - 1, indexPlus + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mNoContentsText.setText(ssb, TextView.BufferType.SPANNABLE);
        // Spoken text replaces the "(+)" icon with the scan label, since TalkBack cannot read the
        // image span.
        String contentDescription = noContentsString.replace(
                "(+)", getResources().getString(R.string.sp_SCAN_STATION_NORMAL));
        mNoContentsText.setContentDescription(contentDescription);

        mNoContentsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the radio is seeking, a scan request is refused with a toast rather than
                // started.
                if (fmradio.isSeeking()) {
                    showToastBox(getResources().getString(
                            R.string.searching_stations_try_later_toast));
                } else {
                    startScanning();
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Scan");
                }
            }
        });
    }

    private void initializeCommandButtons() {
        mDeleteBtn = (Button) findViewById(R.id.deleteButton);
        mCancelBtn = (Button) findViewById(R.id.cancelSelectionButton);

        // On CF models the cancel button is shown and both buttons get equal width and larger
        // text; elsewhere it is hidden and the back key leaves selection mode through onKeyDown.
        if (DeviceStatusCheckUtil.isCFModel()) {
            mCancelBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setOnClickListener(this);
            setLayoutSize(mDeleteBtn);
            setLayoutSize(mCancelBtn);
        } else {
            mCancelBtn.setVisibility(View.GONE);
        }
        mDeleteBtn.setOnClickListener(this);
    }

    /**
     * Drops references held by this instance when it is destroyed; hookKeyInstance is rebuilt in
     * onStart.
     */
    private void restoreMemberVariable() {
        actionView = null;
        mNoContentsText = null;
        hookKeyInstance = null;
    }

    /**
     * Hides the on-air row and spacer and shows the button bar so the list gains that space.
     */
    private void startSelectionMode(boolean clearAllCheckedItems) {
        findViewById(R.id.onAirRow).setVisibility(View.GONE);
        mDummySpace15Dp.setVisibility(View.GONE);
        mListView.getLayoutParams();
        mListView.requestLayout();
        findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);

        // Must precede updateActionBarSelection, which branches on isInChoiceMode read from the
        // adapter. invalidateOptionsMenu then reaches onPrepareOptionsMenu, which returns false in
        // this mode.
        adapter.setChoiceMode(true);
        adapter.notifyDataSetChanged();
        updateActionBarSelection();
        invalidateOptionsMenu(); // Update action bar for action button

        // Menu-driven entry passes true to start with nothing checked; long-press entry passes
        // false to keep the pressed row.
        if (clearAllCheckedItems) {
            setAllItemsChecked(false);
        }
        // Runs last, so the count and check-all box reflect the cleared or pre-checked state.
        onSelectionStateChanged(); // Update elements according to selected
                                   // count
    }

    private void stopSelectionMode() {
        // Reverses startSelectionMode in the same pieces; the adapter's mode is switched off first
        // so updateActionBarSelection restores the normal title.
        adapter.setChoiceMode(false);
        adapter.notifyDataSetChanged();
        findViewById(R.id.onAirRow).setVisibility(View.VISIBLE);
        mDummySpace15Dp.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonLayout).setVisibility(View.GONE);
        mListView.getLayoutParams();
        mListView.requestLayout();
        updateActionBarSelection();
        invalidateOptionsMenu(); // Update action bar after action button is
                                 // released
    }

    /**
     * Option 0 renames. Option 1 resets the user-given name, by passing an empty name, when the
     * station has been edited, and otherwise edits the frequency. Any other option edits the
     * frequency.
     */
    public void displayEditStationDialog(final Station station) {
        FmAlertDialog newDialog = FmAlertDialog.newInstanceEditStation(station);
        newDialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
        newDialog.setOnPositiveListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedOption) {
                if (selectedOption == 0) {
                    // Edit name
                    displayEditNameFreqDialog(station, 0);
                } else if (selectedOption == 1) {
                    if (station.isEdit()) {
                        // Reset name editing
                        ((CurrentStationInterface) getApplicationContext())
                                .editNameByUser(station, "");
                    } else {
                        // Edit freq
                        displayEditNameFreqDialog(station, 1);
                    }
                } else {
                    displayEditNameFreqDialog(station, 1);
                }
            }
        });
    }

    public void displayEditNameFreqDialog(final Station station, final int option) {
        FMLog.i(T, "displayEditNameDialog() " + station.getFrequency());
        FmAlertDialog newDialog = FmAlertDialog.newInstanceEditName(station, option);
        newDialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());

        newDialog.setOnStationChangedListener(new FmAlertDialog.OnStationChangedListener() {
            public void onStationChanged(String newData) {
                // option 0 stores the new name as typed; any other option treats newData as a
                // frequency string.
                if (option == 0) {
                    // edit name
                    ((CurrentStationInterface) getApplicationContext()).editNameByUser(station,
                            newData);
                } else {
                    // edit freq
                    boolean isTunedStation = false;
                    // Compared before any editing, because the edit below changes what the tuned
                    // station is.
                    if (getCurrentStation().getFrequency() == station.getFrequency()) {
                        isTunedStation = true;
                    }

                    int oldEditFrequency
                            = station.getFrequency();
                    // Removes the dot and appends a zero to reach stored units: "101.1" becomes
                    // "1011", then "10110", the same value that displays as 101.1 in onCreate.
                    int newEditFrequency
                            = Integer.parseInt(newData.replace(".", "") + "0");
                    Station newStation = station;
                    
                    // An unchanged frequency skips all store changes. Otherwise the old station is
                    // unsaved, the frequency edit is recorded, and Station.remove is called for
                    // both frequencies. A new Station built from station's current values is then
                    // saved.
                    if (oldEditFrequency != newEditFrequency) {
                        ((StationStoreInterface) getApplicationContext()).unsave(station);

                        ((CurrentStationInterface) getApplicationContext()).editFreqByUser(
                                station,
                                oldEditFrequency,
                                newEditFrequency);
                        Station.remove(oldEditFrequency);
                        Station.remove(newEditFrequency);

                        newStation = Station.newStation(getApplicationContext(),
                                station.getFrequency(),
                                station.getName(),
                                0,
                                station.isFavorite(),
                                station.getFavoriteIndex(),
                                station.isEdit());

                        ((StationStoreInterface) getApplicationContext()).save(newStation);

                        // When the tuned station was edited, sFrequencyEdited is raised and the
                        // new station becomes the current one.
                        if (isTunedStation) {
                            /*
                             * set sFrequencyEdited as true if the tunedStation
                             * frequency is edited
                             */
                            sFrequencyEdited = true;
                            ((CurrentStationInterface) getApplicationContext()).
                            setCurrentStatus(true, newStation, false);
                        }
                    }
                    // Runs even when the frequency did not change, so confirming the dialog on the
                    // tuned station always sends a TUNE for station's frequency.
                    if (isTunedStation) {
                        sendToService(FMRadioCommand.TUNE,
                                station.getFrequency());
                    }
                }
            }

        });

    }

    private void displayAutoScanDialog() {
        FMLog.d(T, "displayAutoScanDialog()");
        FmAutoScanDialog fragment = FmAutoScanDialog.newInstance();
        if (getFragmentManager() != null) {
            fragment.show(getFragmentManager(), FmAutoScanDialog.class.getSimpleName());
        }
    }

    /**
     * The progress dialog is shown and the model is marked as scanning before the SCAN command is
     * sent.
     */
    public void startScanning() {
        displayAutoScanDialog();
        fmradio.setScanning();
        sendToService(FMRadioCommand.SCAN);
    }

    public void displayResetAllChannel() {
        FMLog.d(T, "displayResetAllChannel()");
        FmAlertDialog newDialog = FmAlertDialog.newInstanceAllStationReset();
        // Scanning replaces the existing list, so it starts only after the user confirms this
        // dialog.
        newDialog.setOnPositiveListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If you are here it means O.K is pressed
                startScanning();
            }
        });
        newDialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
    }

    /**
     * Always leaves selection mode and disables delete. reloadArray true gives the adapter a fresh
     * copy of the saved list; false keeps the adapter's current data.
     */
    void updateStations(boolean reloadArray) {
        FMLog.v(T, "[FmRadio]updateStations()");

        enableDeleteButton(false);
        stopSelectionMode();

        if (((StationListInterface) getApplicationContext()).getSavedCount() == 0) {
            mNoContentsView.setVisibility(View.VISIBLE);

            // The no-stations announcement is skipped while a scan is running, since the list is
            // expected to fill.
            if (fmradio != null && fmradio.isScanning() == false) {
                announceNoContentsTalkBack(this);
            }
        } else {
            mNoContentsView.setVisibility(View.GONE);
        }
        if (reloadArray) {
            adapter.setDeleteItems(getSavedStationList());
            adapter.notifyDataSetChanged();
        }
        if (Build.FINGERPRINT.contains("userdebug")) {
            Station.listUpUsedStations();
        }
    }

    private void animateDelete() {
        FMLog.v(T, "animateDelete()");
    }

    /**
     * In selection mode the normal title area is swapped for the selected-count header and the up
     * arrow is hidden; otherwise the stations title and up arrow come back.
     */
    private void updateActionBarSelection() {
        FMLog.d(T, "updateActionBarSelection().. isInChoiceMode()" + isInChoiceMode());

        if (isInChoiceMode()) {
            appbarLayout.setVisibility(View.GONE);
            toolbarContent.setVisibility(View.VISIBLE);
            mTitleMultiSelectionMode.setText(String.format(getString(R.string.sp_selected_SHORT),
                    getCountCheckedItems()));
            mTitleMultiSelectionExpandMode.setText(String.format(
                    getString(R.string.sp_selected_SHORT),
                    getCountCheckedItems()));
            // The check-all listener is attached each time selection mode is shown.
            mCheckAll.setOnClickListener(this);

            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
        } else {
            toolbarContent.setVisibility(View.GONE);
            appbarLayout.setVisibility(View.VISIBLE);
            mAppBarLayout.setAppBarTitle(getString(R.string.stations_label));
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
            if(DeviceStatusCheckUtil.isRegionKR() && areaList != null) {
                int areaIndex = StorageUtil.loadPreferenceStationArea(this);
                // areaIndex indexes areaList, and 0 shows no subtitle.
                if(areaIndex != 0) {
                    mAppBarLayout.setAppBarSubTitle(areaList.get(areaIndex));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

        // A tap on either title toggles the check-all box and then falls through into the checkAll
        // case, which applies the box's new state to every row.
        case R.id.theNumberOfSelection:
        case R.id.theNumberOfSelection_large:
            mCheckAll.toggle();
        case R.id.checkAll:
            {
                FMLog.d(T, "onClick(checkAll)");
                setAllItemsChecked(mCheckAll.isChecked());
                onSelectionStateChanged();
            }
            break;
        case R.id.cancelSelectionButton:
            {
                FMLog.d(T, "onClick(cancelSelectionButton)");
                stopSelectionMode();
            }
            break;
        case R.id.deleteButton:
            {
                FMLog.d(T, "onClick(deleteButton)");
                // 1 when exactly one row is checked, else 0; the delete dialog receives it as its
                // first argument.
                int isSingleDelete = (1 == getCountCheckedItems()) ? 1 : 0;
                if (deleteStationList != null) {
                    deleteStationList.clear();
                } else {
                    deleteStationList = new ArrayList<Station>();
                }
                SparseBooleanArray checkedItemPositions = adapter.getSparseBooleanArray();
                int listSize = mStationsList.size();
                // Only positions 0 to size-1 are checked, so a stored position beyond the current
                // list is ignored. Each chosen entry is rebuilt as a Station from its frequency.
                for (int index = 0; index < listSize; index++) {
                    if (checkedItemPositions.get(index, false)) {
                        deleteStationList.add(Station.newStation(this,
                                                           mStationsList.get(index).getFrequency()));
                    }
                }
                FmAlertDialog.newInstanceStationDelete(isSingleDelete, deleteStationList)
                .show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Announces the empty list on every resume, because the TalkBack focus may not land on the
        // empty-state text.
        if (((StationListInterface) getApplicationContext()).getSavedCount() == 0) {
            announceNoContentsTalkBack(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FMLog.d(T, "onConfigurationChanged( " + newConfig + " )");
        super.onConfigurationChanged(newConfig);
    }

    private void onSelectionStateChanged() {
        int countCheckedItems = getCountCheckedItems();
        // The count is read first, but nothing is updated outside selection mode.
        if (false == isInChoiceMode()) {
            return;
        }

        ((TextView) findViewById(R.id.theNumberOfSelection)).setText(String.format(
                getString(R.string.sp_selected_SHORT),
                countCheckedItems));  //Selected (0)
        ((TextView) findViewById(R.id.theNumberOfSelection_large)).setText(String.format(
                getString(R.string.sp_selected_SHORT),
                countCheckedItems));  //Selected (0)
        enableDeleteButton(countCheckedItems > 0);

        // Checked only when every row is checked and there is at least one: 3 of 3 checks it,
        // while 0 of 0 on an empty list leaves it unchecked.
        mCheckAll.setChecked(mStationsList.size() == countCheckedItems && countCheckedItems !=0);
    }

    /**
     * Removes only this instance's chipset messenger and unbinds, connected or not. The static
     * reference is removed again by the next onStart.
     */
    @Override
    protected void onStop() {
        FMLog.i(T, "onStop()");

        // remove observer
        fmradio.removeObserver(fmradioChipsetMessenger);

        // Pairs with the increment in onStart.
        DeviceStatusCheckUtil.sActivityCount--;

        unbindService(mConnection);
        // Cleared here without waiting for a disconnect callback, so no command is sent after
        // unbinding.
        mBound = false;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FMLog.i(T, "onDestroy()");

        ((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
        restoreMemberVariable();
        super.onDestroy();
        mListView.removeOnScrollListener(mListScrollListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FMLog.d(T, "onKeyDown(keyCode=" + keyCode + ",event=" + event + ")");
            // In selection mode, back only leaves that mode and consumes the key; otherwise the
            // activity handles it normally.
            if (isInChoiceMode()) {
                stopSelectionMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FMLog.d(T, "onKeyUp(KeyCode=" + keyCode + ",event=" + event + ")");

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // The headset hook key always goes to the hook handler created in onStart, and its
                // result decides whether the key is consumed.
                return hookKeyInstance.onHookKeyButtonEvent();

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause is routed to the same handler only on devices supporting a USB DAC;
                // otherwise it falls to the default handling below.
                if (DeviceStatusCheckUtil.isSupportHifiUsbDac()) {
                    return hookKeyInstance.onHookKeyButtonEvent();
                }

                break;

            default:
                return super.onKeyUp(keyCode, event);
        }
        // Return default value
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list, menu);
        // The station_scan and station_delete items are shown only on low-display devices;
        // menu_delete visibility is decided in onPrepareOptionsMenu.
        if (DeviceStatusCheckUtil.isLowDisplay()) {
            menu.findItem(R.id.station_scan).setVisible(true);
            menu.findItem(R.id.station_delete).setVisible(true);
        } else {
            menu.findItem(R.id.station_scan).setVisible(false);
            menu.findItem(R.id.station_delete).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On CF models menu_delete stays hidden and station_delete is enabled only when stations
        // are saved; elsewhere menu_delete is shown only when the saved count is above zero.
        if (DeviceStatusCheckUtil.isCFModel()) {
            enableMenuDelete(false, menu);
            menu.findItem(R.id.station_delete).setEnabled(
                    ((StationListInterface) getApplicationContext()).getSavedCount() > 0);
        } else {
            enableMenuDelete(
                    ((StationListInterface) getApplicationContext()).getSavedCount() > 0, menu);
        }
        // Returning false keeps the options menu from showing during selection mode.
        return !isInChoiceMode(); // Disable options menu in choice mode
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            FMLog.d(T, "onOptionsItemSelected(home)");
            finish();
            break;
        case R.id.station_delete: // fall-thru intended
        case R.id.menu_delete:
            // Confirm deletion of the only station, or enter selection mode
            FMLog.d(T, "onOptionsItemSelected(menu_delete)");
            // A single station goes straight to confirmation; with more, selection mode starts
            // with all rows cleared.
            if (mStationsList.size() == 1) {
                deleteSavedStation();
            } else {
                startSelectionMode(true);
            }
            MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Delete");
            break;
        case R.id.station_scan: // fall-thru intended
        case R.id.menu_scan:
            FMLog.d(T, "onOptionsItemSelected(menu_scan)");
            if (fmradio.isSeeking()) {
                showToastBox(getResources().getString(R.string.searching_stations_try_later_toast));
            } else {
                // With stations present, the reset confirmation comes first, because a scan clears
                // the list; an empty list scans at once.
                if (mStationsList.size() > 0) {
                    displayResetAllChannel();
                } else {
                    startScanning();
                }
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Scan");
            }
            break;
        }
        // Handled items still go to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    private void enableMenuDelete(boolean enable, Menu menu) {
        menu.findItem(R.id.menu_delete).setVisible(enable);
    }

    private void enableDeleteButton(boolean enable) {
        findViewById(R.id.deleteButton).setEnabled(enable);
        findViewById(R.id.deleteButton).setFocusable(enable);
    }

    /**
     * Selection state lives only in the adapter; the activity keeps no separate flag.
     */
    private boolean isInChoiceMode() {
        return adapter.isInChoiceMode();
    }

    private int getCountCheckedItems() {
        return adapter.getCheckedItemCount();
    }

    private void setAllItemsChecked(boolean allChecked) {
        adapter.setAllItemsChecked(allChecked);
        adapter.notifyDataSetChanged();
    }

    /**
     * The tuned station is owned by the application object, so each call reads its current value.
     */
    private Station getCurrentStation() {
        return ((CurrentStationInterface) getApplicationContext()).currentStation();
    }

    /**
     * Width 0 with weight 1 makes the delete and cancel buttons split the bar's width equally.
     */
    private void setLayoutSize(Button button) {
        button.setTextSize(25f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        button.setLayoutParams(params);
    }

    /**
     * Runs on the thread whose Looper was current when the activity was built, and handles events
     * posted by the application through fmradioAppMessenger.
     */
    class FmRadioAppObserverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FmRadioAppCommand fmRadioAppCommand = FmRadioAppCommand.getFmRadioAppCommand(msg.what);
            FMLog.d(T, "FmRadioAppObserberHandler received " + fmRadioAppCommand);
            switch (fmRadioAppCommand) {
                case STATION_CHANGED:
                    // A station-list change reloads the list and also leaves selection mode.
                    updateStations(true);
                    break;

                case TOAST_DISPLAY:
                    // arg1 carries a string resource id that is resolved here before showing.
                    showToastBox(getResources().getString(msg.arg1));
                    break;
                default:
                    break;
            }
        }
    }

    private void announceNoContentsTalkBack(Context context) {
        AccessibilityManager am = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Nothing is sent when accessibility is off or unavailable.
        if (am != null && am.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            if (event != null) {
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                // Uses the same combined text as the content description, with the scan label in
                // place of "(+)".
                event.getText().add(getNocontentsString());
                am.sendAccessibilityEvent(event);
            }
        }
    }

    private String getNocontentsString() {
        // Builds "title , no stations , hint", joined by " , ". If a lookup throws a
        // RuntimeException, whatever was appended before it is returned.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(getString(R.string.stations_label));
            sb.append(" , ");
            sb.append(getString(R.string.no_stations));
            sb.append(" , ");
            sb.append(getString(R.string.no_station_saved).replace("(+)",
                    getResources().getString(R.string.sp_SCAN_STATION_NORMAL)));
        } catch (RuntimeException e) {
            FMLog.d(T, e.toString());
        }

        return sb.toString();
    }

    private void setTopButtonPadding() {
        if (mTopButton != null) {
            // In selection mode the bottom padding grows by the button bar height so the top
            // button stays above the delete/cancel bar.
            if (isInChoiceMode()) {
                mTopButton.setPadding(mTopButton.getPaddingLeft(), mTopButton.getPaddingTop(),
                        mTopButton.getPaddingRight(), (int)(
                                getResources().getDimension(R.dimen.top_button_padding)
                                + getResources().getDimension(R.dimen.hig_buttonbar_height)));
            } else {
                mTopButton.setPadding(mTopButton.getPaddingLeft(), mTopButton.getPaddingTop(),
                        mTopButton.getPaddingRight(), (int)(
                                getResources().getDimension(R.dimen.top_button_padding)));
            }
        }
    }

    private ArrayList<Station> getSavedStationList() {
        // Copies the store's list, so later clear and add on mStationsList leave the store
        // untouched; the copy also becomes the new mStationsList.
        mStationsList = new ArrayList<Station>(((StationListInterface) getApplicationContext())
                .savedStationList());
        return mStationsList;
    }

    /**
     * Handles radio results delivered through the chipset messenger registered in onStart.
     */
    class RadioResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FMRadioCommand result = FMRadioCommand.getFMRadioCommand(msg.what);
            FMLog.d(T, "RadioResultHandler received: " + result + "(" + msg.arg1
                    + "," + msg.arg2 + ")");

            switch (result) {
            case TUNE_FINISHED:
                // A non-positive frequency in arg1 is ignored for both tune and seek results.
                if (msg.arg1 > 0) {
                    updateTunedFrequency(msg.arg1);
                }
                break;
            case RDS_RT:
            case RDS_PS:
                // RDS name or text updates reload the list, except while a call is active.
                if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                    adapter.setDeleteItems(getSavedStationList());
                    adapter.notifyDataSetChanged();
                }
                break;
            case SEEK_FINISHED:
                if (msg.arg1 > 0) {
                    updateTunedFrequency(msg.arg1);
                }
                break;
            case SCAN_ONGOING:
                // Each station found during a scan is shown on the on-air row and appended to the
                // local list once; contains uses Station.equals.
                if (msg.arg1 > 0) {
                    updateTunedFrequency(msg.arg1);
                    if (!mStationsList.contains(getCurrentStation())) {
                        mStationsList.add(getCurrentStation());
                    }
                }
                break;
            case SCAN_STARTED:
                // Empties the local list when a scan begins so found stations are added from an
                // empty list.
                mStationsList.clear();
                adapter.notifyDataSetChanged();
                break;
            case RADIO_OFF_STARTED:
            case RADIO_PAUSE_ANNOUNCE:
                ((StationObservable) getApplicationContext())
                        .removeObserver(fmradioAppMessenger);
                finish();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private void showToastBox(String message) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private RecyclerView.OnScrollListener mListScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            FMLog.d(T, "onScrollStateChanged(), newstate = " + newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            FMLog.d(T, "onScrolled(), dx = " + dx + ", dy = " + dy);
            if (mTopButton != null) {
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                // Returns -1 when no row is fully visible, so the top button is hidden both at the
                // top and when nothing is fully shown. It is re-padded and shown only when it is
                // not already showing.
                int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                FMLog.d(T, "onScrolled(), firstVisibleItem = " + firstVisibleItem);
                if (firstVisibleItem <= 0) {
                    mTopButton.hide();
                } else if (!mTopButton.isShowing()) {
                    setTopButtonPadding();
                    mTopButton.show();
                }
            }
        }
    };
}
