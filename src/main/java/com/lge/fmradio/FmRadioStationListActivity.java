/*
 * Shows the saved FM station list, lets the user tune, rename, re-frequency, scan for and delete
 * stations, and keeps the list and the on-air frequency label in step with the radio. Commands go
 * to FMRadioCommanderService through a bound Messenger, each tagged with the cause "list_ui".
 * Results come back on two Messengers: one registered with the application for station-set changes
 * for the activity's whole life, and one registered with the FmRadio model only between onStart
 * and onStop. A multiple-choice selection mode, kept in step on both the ListView and the adapter,
 * drives deletion and survives recreation through the saved instance state.
 */
package com.lge.fmradio;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

import java.util.ArrayList;
import java.util.List;

public class FmRadioStationListActivity extends ListActivity implements View.OnClickListener {
	private static final String T = "FmRadioStationListActivity";
	private int actionBarDisplayOptions;
	private StationAdapter adapter = null;
	private View mDeleteHeaderView = null;
	private TextView mNoContentsText = null;
	private ImageButton mNoContentsButton = null;
	private Button mDeleteBtn = null;
	private Button mCancelBtn = null;

	private FmRadio fmradio = null;

	/**
	 * Receives application-level notices; only STATION_CHANGED is acted on. Registered in onCreate
	 * and removed in onDestroy or wherever the activity finishes itself.
	 */
	private Messenger fmradioAppMessenger = new Messenger(new FmRadioAppObserverHandler());
	/**
	 * Receives radio results such as tune, seek, scan and RDS updates; registered with fmradio in
	 * onStart and removed in onStop.
	 */
	private Messenger fmradioChipsetMessenger = new Messenger(new RadioResultHandler());

	/**
	 * Null until the service connects; sendToService checks mBound before using it.
	 */
	Messenger mServiceMessenger = null;
	boolean mBound;
	private Toast toast = null;

	/**
	 * Lets the cancel button hand focus to the delete button only once per selection session;
	 * reset when selection mode starts and on DPAD up or left.
	 */
	private boolean mIsDeleteButtonFocusInit = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.i(T, "onServiceConnected()");
			mServiceMessenger = new Messenger(service);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServiceMessenger = null;
			mBound = false;
		}
	};

	/**
	 * The label is read from the current station, not from the argument, which is only logged; the
	 * adapter is refreshed so rows can reflect the new on-air station.
	 */
	private void updateTunedFrequency(final int frequency) {
		Log.v(T, "updateTunedFrequency(" + frequency + ")");
		((TextView) findViewById(R.id.onAirFrequency)).setText(getCurrentStation().getFrequencyStringWithUnit(getResources()));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		Log.i(T, "onStart");
		super.onStart();

		// A radio that is off or still switching leaves nothing for this list to control, so the
		// activity unregisters its app observer and closes instead of observing the chipset.
		if (fmradio.isOn() && !fmradio.isSwitching()) {
			fmradio.addObserver(getClass().getSimpleName(), fmradioChipsetMessenger);
			updateActionBarSelection();
			updateTunedFrequency(fmradio.currentFrequency()); // initial value
		} else {
			((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
			finish();
		}
	}

	public void sendToService(FMRadioCommand commandMessage) {
		sendToService(commandMessage, 0);
	}

	/**
	 * The command travels as the message's what (its ordinal) with the frequency in arg1. If the
	 * service is not yet bound the command is logged and dropped, so calls made before
	 * onServiceConnected have no effect.
	 */
	public void sendToService(FMRadioCommand commandMessage, int freq) {
		if (!mBound) {
			Log.e(T, "sendToService(" + commandMessage + "," + freq + "): not bound to service");
			return;
		}
		Message msg = Message.obtain(null, commandMessage.ordinal(), freq, 0);
		msg.getData().putString("cause", "list_ui");
		try {
			mServiceMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(T, "onCreate()");

		setContentView(R.layout.station);

		((StationObservable) getApplicationContext()).addObserver(getClass().getSimpleName(), fmradioAppMessenger);
		fmradio = ((RadioInterface) getApplicationContext()).getFmRadio();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		((TextView) findViewById(R.id.onAirFrequency)).setText(String.format("%.1f", getCurrentStation().getFrequency() / 100.0) + " ");

		// A tap tunes to the row's frequency and a long press opens the edit dialog; both are
		// ignored while in selection mode, where ListView item clicks toggle checks instead.
		adapter = new StationAdapter(this, R.layout.v4_row, 4);
		adapter.setListItemClickListener(new StationAdapter.OnListItemClickListener() {
			@Override
			public void OnListItemClick(int position) {
				if (!isInChoiceMode()) {
					sendToService(FMRadioCommand.TUNE, adapter.getItem(position).getFrequency());
				}
			}
		});
		adapter.setListItemLongClickListener(new StationAdapter.OnListItemLongClickListener() {
			@Override
			public void OnListItemLongClick(int position) {
				if (!isInChoiceMode()) {
					displayEditStationDialog(adapter.getItem(position));
				}
			}
		});

		getListView().setItemsCanFocus(true);
		setListAdapter(adapter);

		Intent serviceIntent = new Intent(this, FMRadioCommanderService.class);
		serviceIntent.setPackage("com.lge.fmradio");
		// Binding is asynchronous, so mBound stays false for a short while after onCreate.
		bindService(serviceIntent, mConnection, BIND_IMPORTANT);

		// This ends with updateStations, which leaves selection mode, so any saved selection must
		// be restored after this call.
		initializeLayoutElement();

		DeviceStatusCheckUtil.initScreenMode(this);


		// After recreation selection mode is re-entered and each saved position is checked on both
		// the ListView and the adapter before the header count and buttons are refreshed.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("inChoiceMode", false)) {
				startSelectionMode();

				List<Integer> checkedPositions = savedInstanceState.getIntegerArrayList("checkedItemPositions");
				if (checkedPositions != null && checkedPositions.size() != 0) {
					for (int checkedPosition : checkedPositions) {
						getListView().setItemChecked(checkedPosition, true);
						adapter.setItemChecked(checkedPosition, true);
					}
				}

				onSelectionStateChanged();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Positions are saved from the checked-state array, keeping only entries whose value is
		// true. They are gathered from the last index down, so they come out in reverse order,
		// which does not matter when they are restored.
		state.putBoolean("inChoiceMode", isInChoiceMode());

		SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
		if (checkedItemPositions != null) {
			ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
			for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
				if (checkedItemPositions.valueAt(i)) {
					checkedPositions.add(checkedItemPositions.keyAt(i));
				}
			}
			state.putIntegerArrayList("checkedItemPositions", checkedPositions);
		}
	}

	private void initializeLayoutElement() {
		initializeNoContentsLayout();
		initializeDeleteButton();
		initializeCancelButton();

		updateStations();
	}

	private void initializeNoContentsLayout() {
		mNoContentsButton = (ImageButton) findViewById(R.id.no_contents_imageview);
		mNoContentsButton.setFocusable(false);
		mNoContentsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScanning();
			}
		});
		mNoContentsText = (TextView) findViewById(R.id.no_contents_textview);
		mNoContentsText.setFocusable(false);
		final String tapString = getResources().getString(R.string.no_station_saved);
		// Show the scan icon in place of "(+)".
		int index = tapString.indexOf("+");
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(tapString);
		stringBuilder.setSpan(new ImageSpan(this, BitmapFactory.decodeResource(getResources(), R.drawable.fm_radio_scan)), index - 1, index + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mNoContentsText.setText(stringBuilder, TextView.BufferType.SPANNABLE);

		// The accessibility description spells out the scan action in words where the icon
		// replaces "(+)" on screen.
		String tapStringdescription = tapString.replace("(+)", getResources().getString(R.string.sp_SCAN_STATION_NORMAL));
		mNoContentsText.setContentDescription(tapStringdescription);
		
		mNoContentsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScanning();
			}
		});
	}

	private void initializeDeleteButton() {
		mDeleteBtn = (Button) findViewById(R.id.deleteButton);
		mDeleteBtn.setOnClickListener(this);
	}

	private void initializeCancelButton() {
		mCancelBtn = (Button) findViewById(R.id.cancelSelectionButton);
		mCancelBtn.setOnClickListener(this);
		mCancelBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the cancel button gains focus while items are checked, focus moves on to
				// the delete button, but only the first time in the session.
				if (hasFocus && !mIsDeleteButtonFocusInit) {
					if (getCountCheckedItems() > 0) {
						mIsDeleteButtonFocusInit = true;
						mDeleteBtn.requestFocus();
					}
				}
			}
		});
	}

	private void restoreMemberVariable() {
		mDeleteHeaderView = null;
		mDeleteHeaderView = null;
		mNoContentsText = null;
		mNoContentsButton = null;
	}

	/**
	 * The header view must exist before updateActionBarSelection installs it as the custom action
	 * bar view. Every item is unchecked so each session starts with an empty selection.
	 */
	private void startSelectionMode() {
		mDeleteHeaderView = getLayoutInflater().inflate(R.layout.delete_header, null);
		mDeleteHeaderView.findViewById(R.id.checkAll).setOnClickListener(this);
		mDeleteHeaderView.findViewById(R.id.title).setOnClickListener(this);

		findViewById(R.id.onAirRow).setVisibility(View.GONE);
		findViewById(R.id.buttonsInSelectionMode).setVisibility(View.VISIBLE);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter.setChoiceMode(true);
		// In selection mode onPrepareOptionsMenu returns false, so invalidating here hides the
		// options menu; stopSelectionMode invalidates again to bring it back.
		invalidateOptionsMenu(); // call onPrepareOptionsMenu later
		updateActionBarSelection();
		setAllItemsChecked(false);
		onSelectionStateChanged();

		mIsDeleteButtonFocusInit = false;
	}

	/**
	 * Choices are cleared before the choice mode is set to none, so no checked state carries over
	 * into the next session.
	 */
	private void stopSelectionMode() {
		getListView().clearChoices();
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		adapter.setChoiceMode(false);
		findViewById(R.id.onAirRow).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonsInSelectionMode).setVisibility(View.GONE);

		invalidateOptionsMenu(); // call onPrepareOptionsMenu later
		updateActionBarSelection();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (isInChoiceMode()) {
			// Both the ListView's check state and the adapter's copy are updated, and the header
			// count and buttons are refreshed.
			boolean isChecked = getListView().isItemChecked(position);
			getListView().setItemChecked(position, isChecked);
			adapter.setItemChecked(position, isChecked);
			onSelectionStateChanged();
		}
	}

	public void displayEditStationDialog(final Station selectedStation) {
		FmAlertDialog dialog = FmAlertDialog.newInstanceEditStation(selectedStation);
		dialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
		dialog.setOnPositiveListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Button 0 edits the name. Button 1 clears a user-edited name back to "" or, if
				// the name was never edited, opens the frequency editor. Any other button edits
				// the frequency.
				if (whichButton == 0) {
				    // edit name
				    displayEditNameFreqDialog(selectedStation, 0);
				} else if (whichButton == 1) {
                    if (selectedStation.isEdit()) {
                        // initialize name
                        ((CurrentStationInterface) getApplicationContext()).editNameByUser(selectedStation, "");
                    } else {
                        displayEditNameFreqDialog(selectedStation, 1);
                    }
				} else {
				    // edit frequency 
				    displayEditNameFreqDialog(selectedStation, 1);
				}
			}
		});
	}

	/**
	 * Option 0 applies the dialog result as a new name; any other option treats it as a frequency
	 * string.
	 */
	public void displayEditNameFreqDialog(final Station selectedStation, final int option) {
		Log.i(T, "displayEditNameDialog() " + selectedStation.getFrequency());
		FmAlertDialog dialog = FmAlertDialog.newInstanceEditName(selectedStation, option);
		dialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
		dialog.setOnStationChangedListener(new FmAlertDialog.OnStationChangedListener() {
			public void onStationChanged(String etResult) {
				if (option == 0) {
					// edit name
					((CurrentStationInterface) getApplicationContext()).editNameByUser(selectedStation, etResult);
				} else {
					// edit frequency
					boolean isOnAir	= getCurrentStation().getFrequency() == selectedStation.getFrequency();
					// Whether the station is on air is captured before the edit, so a retune can
					// follow once the frequency has changed.
					int oldFreq     = selectedStation.getFrequency();
					// The dot is removed and a zero appended, so "98.5" becomes 9850, matching the
					// scale divided by 100 for display.
					int newFreq     = Integer.parseInt(etResult.replace(".", "")+"0");
					
					((StationStoreInterface) getApplicationContext()).unsaveOnlyInSet(selectedStation);
					
					((CurrentStationInterface) getApplicationContext()).editFreqByUser(
							selectedStation, oldFreq, newFreq);
					
					((StationStoreInterface) getApplicationContext()).saveOnlyInSet(selectedStation);
					
					// Entries under both the old and new frequencies are dropped and one is
					// rebuilt from the edited station. The station is removed from the stored set
					// before the frequency edit and saved again after it.
					Station.remove(oldFreq);
					Station.remove(newFreq);
					Station.newStation(getApplicationContext(), selectedStation.getFrequency(), 
					        selectedStation.getName(), 0, selectedStation.isFavorite(), 
					        selectedStation.getFavoriteIndex(), selectedStation.isEdit());

					if (isOnAir) {
						sendToService(FMRadioCommand.TUNE, selectedStation.getFrequency());
					}
				}
			}
		});
	}
	
	private void displayAutoScanDialog() {
		Log.d(T, "displayAutoScanDialog()");
		FmAutoScanDialog dialog = FmAutoScanDialog.newInstance();
		if(getFragmentManager() != null) {
			dialog.show(getFragmentManager(), FmAutoScanDialog.class.getSimpleName());
		}
	}

	/**
	 * The scan dialog is shown and the model marked as scanning before the SCAN command goes out,
	 * so progress messages find both ready.
	 */
	public void startScanning() {
		displayAutoScanDialog();
		fmradio.setScanning();
		sendToService(FMRadioCommand.SCAN);
	}

	/**
	 * Scanning is started only if the user confirms the reset dialog.
	 */
	public void displayResetAllChannel() {
		Log.d(T, "displayResetAllChannel()");
		FmAlertDialog dialog = FmAlertDialog.newInstanceAllStationReset();
		dialog.setOnPositiveListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				startScanning();
			}
		});
		dialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
	}

	/**
	 * Every station-set change also ends any selection session and disables delete. The empty view
	 * with the scan shortcut is shown only when no station is saved. On builds whose fingerprint
	 * contains "userdebug" the used stations are also listed.
	 */
	void updateStations() {
		Log.v(T, "[FmRadio]updateStations()");
		enableDeleteButton(false);
		stopSelectionMode();

		if(((StationListInterface)getApplicationContext()).getSavedCount() == 0) {
			findViewById(R.id.no_contents_view).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_contents_view).setVisibility(View.GONE);
		}
		
		adapter.updateStationList();
		if(Build.FINGERPRINT.contains("userdebug")) {
			Station.listUpUsedStations();
		}
	}

	/**
	 * Entering selection mode stores the current display options and shows only the delete header.
	 * Leaving restores them and then turns on title and up navigation.
	 */
	private void updateActionBarSelection() {
		ActionBar actionBar = getActionBar();

		if (isInChoiceMode()) {
			actionBarDisplayOptions = actionBar.getDisplayOptions();
			actionBar.setCustomView(mDeleteHeaderView);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowTitleEnabled(false);

			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		else {
			actionBar.setDisplayOptions(actionBarDisplayOptions);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE| ActionBar.DISPLAY_HOME_AS_UP);

			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(this.getTitle());
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		// Tapping the title toggles the check-all box and then falls through to the check-all
		// case, so both apply the box's new state to every item.
		case R.id.title:
			((CheckBox)mDeleteHeaderView.findViewById(R.id.checkAll)).toggle();
		case R.id.checkAll:
			Log.d(T, "onClick(checkAll)");
			
			setAllItemsChecked(((CheckBox) mDeleteHeaderView.findViewById(R.id.checkAll)).isChecked());
			onSelectionStateChanged();
			break;

		case R.id.cancelSelectionButton:
			Log.d(T, "onClick(cancelSelectionButton)");
			
			stopSelectionMode();
			break;

		case R.id.deleteButton: {
			Log.d(T, "onClick(deleteButton)");
			
			
			int deleteMessageIndex;
			
			// The all-checked test comes first, so with one station in the list and it checked the
			// index is 2, not 1. With 5 rows and 1 checked it is 1; with 5 rows and 3 checked it
			// is 0.
			if(adapter.getCount() == getCountCheckedItems()) {
				deleteMessageIndex = 2;
			} else if(1 == getCountCheckedItems()) {
				deleteMessageIndex = 1;
			} else {
				deleteMessageIndex = 0;
			}
			
			ArrayList<Station> deleteStationList = new ArrayList<Station>();
			// The adapter's item IDs are used as frequencies here, each cast to int to build the
			// Station to delete.
			for (long frequency : getListView().getCheckedItemIds()) {
				deleteStationList.add(Station.newStation(this, (int) frequency));
			}
			
	        FmAlertDialog dialog = FmAlertDialog.newInstanceStationDelete(deleteMessageIndex, deleteStationList);
	        dialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
			break;
		}

		}
	}
	/**
	 * Does nothing before the delete header exists. Check-all is ticked only when every row is
	 * checked and at least one is, so an empty list never shows it ticked.
	 */
	private void onSelectionStateChanged() {
		int countChecked = getCountCheckedItems();
		
		if (mDeleteHeaderView != null) {
			((TextView) mDeleteHeaderView.findViewById(R.id.theNumberOfSelection)).setText(
					String.format(getString(R.string.sp_selected_SHORT), countChecked));
			
			enableDeleteButton(countChecked > 0);	
			((CheckBox) mDeleteHeaderView.findViewById(R.id.checkAll)).setChecked(adapter.getCount()==countChecked&&countChecked!=0);
			
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(T, "onResume()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(T, "onStop()");

		fmradio.removeObserver(fmradioChipsetMessenger);
		super.onStop();
	}

	@Override
	public void onPause() {
		Log.i(T, "onPause()");

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		Log.i(T, "onDestroy()");

		// The service is unbound and the app observer removed here; the chipset observer was
		// already removed in onStop.
		unbindService(mConnection);
		((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);

		restoreMemberVariable();
		super.onDestroy();
	}


	class FmRadioAppObserverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FmRadioAppCommand fmradioAppCommand = FmRadioAppCommand.getFmRadioAppCommand(msg.what);
			Log.d(T, "FmRadioAppObserberHandler received " + fmradioAppCommand);
			switch (fmradioAppCommand) {
			case STATION_CHANGED: {
				updateStations();
				break;
			}
			}
		}
	}
	
	private void showToastBox(String msg) {
		toast.setText(msg);
		toast.show();
	}

	class RadioResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FMRadioCommand cmd = FMRadioCommand.getFMRadioCommand(msg.what);
			Log.d(T, "RadioResultHandler received: " + cmd + "(" + msg.arg1 + "," + msg.arg2 + ")");
			switch (cmd) {
			case RADIO_OFF_STARTED:
			// Radio turning off or pausing leaves nothing to list, so the activity unregisters its
			// app observer and finishes.
			case RADIO_PAUSE_ANNOUNCE: { 
				((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
				finish();
				break;
			}
			case SCAN_ONGOING: {
				int searchedFrequency = msg.arg1;
				// Only positive frequencies refresh the on-air label; zero or negative values are
				// ignored.
				if (searchedFrequency > 0) {
					updateTunedFrequency(searchedFrequency);
				}
				break;
			}
			case SEEK_FINISHED:
			case TUNE_FINISHED:
			case TUNE_AFTER_SCAN_FINISHED: {
				int receivedFrequency = msg.arg1;
				if (receivedFrequency > 0) {
					updateTunedFrequency(receivedFrequency);
				}
				break;
			}
			case RDS_RT: 
			case RDS_PS: {
				// New RDS text can change station names shown in the rows, so the list is rebuilt.
				adapter.updateStationList();
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d(T, "onKeyDown(keyCode="+keyCode+",event="+event+")");
			
			// Back first leaves selection mode and consumes the key; otherwise it falls through to
			// the DPAD up handling and then to the default back behaviour.
			if (isInChoiceMode()) {
				stopSelectionMode();
				return true;
			}
			// falls through

		case KeyEvent.KEYCODE_DPAD_UP:
			// Moving focus up or left off the buttons re-arms the one-time jump from cancel to
			// delete.
			if (mCancelBtn.isFocused() || mDeleteBtn.isFocused()) {
				mIsDeleteButtonFocusInit = false;						
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (mCancelBtn.isFocused()) {
				mIsDeleteButtonFocusInit = false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list, menu);
		// The station scan and delete entries appear only when the device reports a low display.
		menu.findItem(R.id.station_scan).setVisible(DeviceStatusCheckUtil.isLowDisplay());
		menu.findItem(R.id.station_delete).setVisible(DeviceStatusCheckUtil.isLowDisplay());
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		enableMenuDelete(((StationListInterface)getApplicationContext()).getSavedCount() > 0, menu);
				
		// Returning false while selecting keeps the options menu hidden during deletion. The menu
		// delete entry shows only when at least one station is saved.
		return !isInChoiceMode();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			Log.d(T, "onOptionsItemSelected(home)");
			
			((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
			finish();
			break;
		}

		case R.id.menu_scan:
		case R.id.station_scan: {
			Log.d(T, "onOptionsItemSelected(menu_scan)");
			
			// A non-empty list is confirmed through the reset dialog before scanning; an empty one
			// starts scanning directly.
			if (adapter.getCount() > 0) {
				displayResetAllChannel();
			} else {
				startScanning();
			}
			break;
		}
			
		case R.id.menu_delete:
		case R.id.station_delete:
			Log.d(T, "onOptionsItemSelected(menu_delete)");
			
			// With a single station the selection step is skipped and the delete dialog opens at
			// once, using the first item's ID as its frequency.
			if (adapter.getCount() == 1) { 
				Log.d(T, "onOptionsItemSelected(menu_delete) : this case, list item is only one");
				
				int deleteMessageIndex = 1;
				ArrayList<Station> deleteStationList = new ArrayList<Station>();
				deleteStationList.add(Station.newStation(this, (int) adapter.getItemId(0)));
		        
		        FmAlertDialog dialog = FmAlertDialog.newInstanceStationDelete(deleteMessageIndex, deleteStationList);
		        dialog.show(getFragmentManager(), FmAlertDialog.class.getSimpleName());
			}
			else {
				startSelectionMode();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void enableMenuDelete(boolean enable, Menu menu) {
		menu.findItem(R.id.menu_delete).setVisible(enable);		
	}
	
	private void enableDeleteButton(boolean enable) {
		findViewById(R.id.deleteButton).setEnabled(enable);
		findViewById(R.id.deleteButton).setFocusable(enable);
	}
	
	private boolean isInChoiceMode() {
		return ListView.CHOICE_MODE_MULTIPLE == getListView().getChoiceMode();
	}
	
	/**
	 * Counts only rows with stable checked IDs, so it relies on the adapter reporting IDs.
	 */
	private int getCountCheckedItems() {
		return getCheckedItemIds().length;
	}
	
	private long[] getCheckedItemIds() {
		return getListView().getCheckedItemIds();
	}
	
	/**
	 * Both the ListView and the adapter get the same state, keeping the row check boxes and the
	 * checked-ID count in agreement.
	 */
	private void setAllItemsChecked(boolean willCheck) {
		for (int i = 0; i < adapter.getCount(); i++) {
			getListView().setItemChecked(i, willCheck);
			adapter.setItemChecked(i, willCheck);
		}
	}
	
	private Station getCurrentStation() {
		return ((CurrentStationInterface) getApplicationContext()).currentStation();
	}
}
