/*
 * Drives the FM radio screen's recording controls. It turns taps into RecordCommand messages for
 * the shared Record object, and redraws the bottom panel, record buttons and frequency controls
 * from replies that arrive through a Messenger at RecordResultHandler. A tap that starts or stops
 * recording runs through an audio-permission check, then a storage-permission check, then
 * startRecording, which confirms, stops, starts with the current frequency, or shows the EULA
 * dialog. A second path toggles a time machine, whose Observable updates call update to swap its
 * seek bar in for the favorites layout. Record, RecordAPI and TimeMachine come from the
 * application object in onCreate and are nulled in onDestroy.
 */
package com.lge.fmradio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.app.permission.DefaultUiProvider;
import com.lge.app.permission.RequestPermissionsHelper;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.abstlayer.TimeMachineInterface;
import com.lge.fmradio.record.Record;
import com.lge.fmradio.record.RecordAPI;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.record.TimeMachine;
import com.lge.fmradio.record.TimeMachineInfo;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;

import java.util.Observable;
import java.util.Observer;

public class RecordActivity extends FmRadioActivity implements Observer {
    /**
     * Bound only when DeviceStatusCheckUtil.is12KeySupported is true, together with
     * radioWheelBtnLow and recordButtonLayout; each later use of these three sits behind the same
     * check.
     */
    private FmRadioFrequencyView frequencyViewLow = null;
    private FrameLayout radioWheelBtnLow = null;
    /**
     * Bound only on devices without 12-key support, and made visible only in the matching branch
     * of updateRecordBottomLayout.
     */
    private LinearLayout radioWheelLayoutHigh = null;
    private LinearLayout radioFavoriteLayout = null;
    private LinearLayout radioRecordingLayout = null;
    private LinearLayout mTimeMachineLayout = null;
    private SeekBar mTimeMachineLevel = null;
    private ImageView musicRecordStopImgBtn = null;
    private ImageView normalRecordingStopImgBtn = null;
    private ImageView pauseResumeImgBtn = null;
    private TextView pausedText = null;
    private ImageView recordDesc = null; // recording/pause description
    private TextView recordTimeText = null; // recording time/paused time text
    private TextView recordSongsText = null; // music recording songs saved text
    private TextView recordStateText = null; // music waiting/detecting/success
                                             // text
    private AnimationDrawable mAniBlinking = null;

    /**
     * Shared recorder taken from the application object. Most methods return early when it is
     * null, which is the case after onDestroy.
     */
    private Record mRecord = null;
    private RecordAPI mRecordAPI = null;
    private TimeMachine mTimeMachine = null;

    /**
     * Set to this in onCreate; passed to DeviceStatusCheckUtil.isCircleViewVisible.
     */
    private Context mContext;
    private static final String T = RecordActivity.class.getSimpleName();
    private LinearLayout recordButtonLayout = null;
    private Button pauseBtn = null;

    private Button resumeBtn = null;
    private Button stopBtn = null;

    /**
     * Extra values matched in intentParseData: a widget intent carries WIDGET_CAUSE under
     * KEY_CAUSE, and one of the two request values below under REQUEST_COMMAND.
     */
    private static final String WIDGET_CAUSE = "fmradio_widget";
    private static final String REQUEST_COMMAND = "request";
    private static final String KEY_CAUSE = "cause";
    private static final String RECORD_LOW_MEMORY_RECEIVED = "low_memory_record";
    private static final String MUSIC_RECORD_STOP_RECEIVED = "music_rec_sucess";

    public static FileObserver observer = null;
    /**
     * Milliseconds resetRecordState waits before putting the music state text back to the waiting
     * message.
     */
    private static final int RECORD_TEXT_RESET_TIME = 3000;

    /**
     * The two request codes route onRequestPermissionsResult to the audio step or the storage step
     * of the permission chain.
     */
    private static final int RECORD_PERMISSION_REQUEST_CODE = 105;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 106;

    /**
     * Registered with mRecord in onStart and removed in onStop. Recorder replies reach
     * RecordResultHandler as Messages whose what is a RecordCommand ordinal.
     */
    private Messenger recordMessenger = new Messenger(new RecordResultHandler());
    /**
     * Registered in onCreate for unmount and eject of file-scheme media. An active recording is
     * stopped only when storage is not internal. Storage preferences are re-initialised on every
     * such broadcast, recording or not.
     */
    BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMLog.i(T, "onReceive(" + intent + ")");
            if (mRecordAPI != null && mRecordAPI.isRecordOn()) {
                if (!StorageUtil.isInternal(context)) {
                    sendToFmRecord(RecordCommand.RECORD_STOP);
                }
            }
            StorageUtil.initPref(getApplicationContext());
        }
    };

    /**
     * TimeMachine observer callback; data is read as a RecordCommand. Only the finished or failed
     * outcomes of a start or stop redraw the time machine panel, and any other command is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        FMLog.d(T, "Observer update received " + data);
        switch ((RecordCommand) data) {
        case TIME_MACHINE_START_FINISHED:
        case TIME_MACHINE_START_FAIL:
        case TIME_MACHINE_STOP_FINISHED:
        case TIME_MACHINE_STOP_FAIL:
            updateTimeMachineUi();
            break;
        }
    }

    /**
     * Refreshes the saved-song count at once. After RECORD_TEXT_RESET_TIME it puts the state text
     * back to the waiting message, which keeps a success message on screen for a short while. The
     * runnable checks the view again because it runs later.
     */
    private void resetRecordState() {
        if (mRecordAPI != null) {
            recordSongsText.setText(getString(R.string.record_songs,
                    mRecordAPI.getCountRecSongs()));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recordStateText != null) {
                    recordStateText.setText(R.string.music_waiting);
                }
            }
        }, RECORD_TEXT_RESET_TIME);
    }

    /**
     * Record, RecordAPI and TimeMachine are fetched before the layout is initialised, because
     * initializeCtrlButton reads mRecordAPI to choose between the music and normal buttons, and
     * initializeRecordLayoutElement hands views to RecordAPI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FMLog.d(T, "onCreate()");
        mContext = this;
        mRecord = ((RecordingInterface) getApplicationContext()).getRecord();
        mRecordAPI = mRecord.getRecordAPI();
        mTimeMachine = ((TimeMachineInterface) getApplicationContext())
                .getTimeMachine();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount intents carry a file: data URI, and a filter without a matching data scheme
        // would not receive them.
        filter.addDataScheme("file");
        registerReceiver(sdcardReceiver, filter);

        initializeRecordLayoutElement();
        initializeTimeMachineLayoutElement();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-binds every view reference and click listener, because the view objects held from
        // before are not assumed to be the ones now on screen. The UI is then redrawn from the
        // recorder's current state.
        super.onConfigurationChanged(newConfig);
        FMLog.d(T, "onConfigurationChanged()");
        initializeRecordLayoutElement();
        initializeTimeMachineLayoutElement();
        // The blinking drawable belongs to the old recordDesc view; the new one takes its own.
        if (mAniBlinking != null) {
            mAniBlinking.stop();
            mAniBlinking = null;
        }
        updateRecordUi(isOn() && desiredlyFmOn);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentParseData(intent);
    }

    /**
     * Both branches require the widget cause. A music stop request only opens the confirmation
     * dialog, while a low-memory request stops recording at once and then explains why. Intents
     * without extras, or with other values, change nothing.
     */
    private void intentParseData(Intent intent) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                if (WIDGET_CAUSE.equals(data.getString(KEY_CAUSE))
                        && MUSIC_RECORD_STOP_RECEIVED.equals(data
                                .getString(REQUEST_COMMAND))) {
                    showDialogWithTag(FmAlertDialog.newInstanceIsRecordStop(),
                            FmAlertDialog.class.getSimpleName());
                } else if (WIDGET_CAUSE.equals(data.getString(KEY_CAUSE))
                        && RECORD_LOW_MEMORY_RECEIVED.equals(data
                                .getString(REQUEST_COMMAND))) {
                    sendToFmRecord(RecordCommand.RECORD_STOP);
                    displayLowMemoryDialog();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRecord != null) {
            mRecord.addObserver(RecordActivity.class.getSimpleName(),
                    recordMessenger);
        }
        // The TimeMachine observer and the record Messenger are registered only between onStart
        // and onStop, so updates arrive only while the activity is visible. A stop's reply missed
        // meanwhile would leave the stop button disabled, so it is enabled again here.
        mTimeMachine.addObserver(this);
        musicRecordStopImgBtn.setEnabled(true);
        // Redraws from the recorder's present state, since replies sent while the activity was
        // stopped never reached RecordResultHandler.
        updateRecordUi(isOn() && desiredlyFmOn);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRecord != null) {
            // Mirrors the registrations in onStart, so a stopped activity receives neither
            // recorder replies nor time machine updates.
            mRecord.removeObserver(recordMessenger);
        }
        mTimeMachine.deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the references are nulled, replies still queued for RecordResultHandler hit its
        // mRecord null guard and are dropped. The receiver registered in onCreate is released in
        // the same call.
        restoreRecordVariableElement();
        unregisterReceiver(sdcardReceiver);
        if (mAniBlinking != null) {
            mAniBlinking.stop();
            mAniBlinking = null;
        }
    }

    /** Restore variable elements **/
    public void restoreRecordVariableElement() {
        FMLog.d(T, "restoreRecordVariableElement()");
        mRecord = null;
        mRecordAPI = null;
        mTimeMachine = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Settings, scan, station and sleep timer options are enabled only while the radio is on and
     * nothing is recording. For example, radio on with a recording running gives enableOption
     * false and greys all four. A missing recorder greys them as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return false;
        }

        super.onPrepareOptionsMenu(menu);

        boolean enableOption = (mRecord != null && !mRecord.isRecording() && isOn());
        menu.findItem(R.id.record_settings).setEnabled(enableOption);
        menu.findItem(R.id.scan_option).setEnabled(enableOption);
        menu.findItem(R.id.staion_option).setEnabled(enableOption);
        menu.findItem(R.id.sleeptimer_option).setEnabled(enableOption);

        return true;
    }

    /**
     * The superclass gets the first chance; only items it does not handle reach record settings or
     * the time machine toggle. True is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            case R.id.record_settings:
                displaySettingsActivity();
                break;
            case R.id.timemachine_mode:
                updateTimeMachineMode();
                break;
            }
        }

        return true;
    }

    @Override
    protected void initializeActionBarOption(Menu menu, boolean visible) {
        super.initializeActionBarOption(menu, visible);
        menu.findItem(R.id.record_settings).setVisible(true);
    }

    /** Record Function **/

    public void initializeRecordLayoutElement() {
        initializeRecordBottomUI();
        initializeCtrlButton();
        if (mRecordAPI != null) {
            mRecordAPI.initializationUI(getApplicationContext(),
                    musicRecordStopImgBtn, recordTimeText);
        }
    }

    /**
     * The final step of the permission chain, and the one handler for the record/stop toggle.
     * Nothing happens while the radio is off or switching. A running recording is confirmed or
     * stopped; otherwise a start needs a ready device, enough storage and an accepted EULA. For
     * example, not recording with low storage: isLowStorageMemory shows its dialog and returns
     * true, so the method returns without sending anything.
     */
    private void startRecording() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (!fmradio.isOn() || fmradio.isSwitching()) {
            return;
        }
        // Check the device status and free storage before recording; a stop needs neither.
        if ((mRecord == null || !mRecord.isRecording())
                && (DeviceStatusCheckUtil.getDeviceStatus(context) != DeviceStatusCheckUtil.DEVICE_READY
                || isLowStorageMemory())) {
            return;
        }
        if (mRecord != null && mRecord.isRecording()) {
            // Music recording asks for confirmation before stopping,
            // unless the recording was cancelled.
            if (mRecordAPI != null && mRecordAPI.isMusicRec()
                    && mRecord.getRecordStatus() != RecordCommand.RECORD_CANCEL) {
                displayIsRecordStop();
            } else {
                // The stop button stays disabled until RECORD_STOP_FINISHED re-enables it in
                // RecordResultHandler (or onStart does), so repeated taps cannot queue several
                // stops.
                musicRecordStopImgBtn.setEnabled(false);
                sendToFmRecord(RecordCommand.RECORD_STOP);
            }
        } else if (prefs.getBoolean("showed_eula", false)) {
            sendToRecordStart();
        } else {
            showDialogWithTag(FmAlertDialog.newInstanceShowEula(),
                    FmAlertDialog.class.getSimpleName());
        }
    }

    /**
     * First step of the chain. Without audio permission it asks and returns; the answer continues
     * in onRequestPermissionsResult, which goes on to the storage check. With permission already
     * granted the storage check follows at once.
     */
    public void checkRecordingPermissions() {
        // Ensure audio permissions
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_PERMISSION_REQUEST_CODE);
            return;
        }

        // Permission granted, check storage permissions
        checkStoragePermission();
    }

    /**
     * Which wheel views get bound depends on 12-key support; the recording texts, description
     * image and paused text are bound on every device.
     */
    public void initializeRecordBottomUI() {
        FMLog.i(T, "initializeRecordBottomUI");
        if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            frequencyViewLow = (FmRadioFrequencyView) findViewById(R.id.wheel_freq_view);
            radioWheelBtnLow = (FrameLayout) findViewById(R.id.wheel_area);
            recordButtonLayout = (LinearLayout) findViewById(R.id.record_button_layout);
        } else {
            radioWheelLayoutHigh = (LinearLayout) findViewById(R.id.v4_circle_wheel_view);
        }
        radioFavoriteLayout = (LinearLayout) findViewById(R.id.v4_favoriteView);
        radioRecordingLayout = (LinearLayout) findViewById(R.id.v4_recording_layout);
        recordDesc = (ImageView) findViewById(R.id.rec_desc);
        pausedText = (TextView) findViewById(R.id.paused_text);
        recordTimeText = (TextView) findViewById(R.id.record_time);
        recordSongsText = (TextView) findViewById(R.id.record_num_songs);
        recordStateText = (TextView) findViewById(R.id.record_state);

    }

    /**
     * Exactly one of the two image buttons is shown: the music stop button in music mode, and the
     * pause/resume button otherwise. The visible one is added to the inherited imageList, and the
     * record images are then drawn from the current recorder state.
     */
    public void initializeCtrlButton() {
        FMLog.i(T, "initializeCtrlButton");
        pauseResumeImgBtn = (ImageView) findViewById(R.id.normal_recording_pause_resume_btn);
        musicRecordStopImgBtn = (ImageView) findViewById(R.id.music_record_stop_btn);
        normalRecordingStopImgBtn = (ImageView) findViewById(R.id.normal_recording_stop_btn);

        if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
            pauseResumeImgBtn.setVisibility(View.INVISIBLE);
            musicRecordStopImgBtn.setVisibility(View.VISIBLE);
            imageList.add(musicRecordStopImgBtn);
        } else {
            pauseResumeImgBtn.setVisibility(View.VISIBLE);
            musicRecordStopImgBtn.setVisibility(View.INVISIBLE);
            imageList.add(pauseResumeImgBtn);
        }

        updateRecordButton();

        pauseBtn = (Button) findViewById(R.id.pause_record_btn);
        resumeBtn = (Button) findViewById(R.id.resume_record_btn);
        stopBtn = (Button) findViewById(R.id.stop_record_btn);

        // The text buttons are wired only on 12-key devices and start hidden;
        // updateRecordCtrlButton and updateRecordBottomText show or hide them later.
        if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            pauseBtn.setVisibility(View.GONE);
            resumeBtn.setVisibility(View.GONE);

            // Listener
            pauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToFmRecord(RecordCommand.RECORD_PAUSE);
                }
            });

            // When storage is low, a resume becomes a stop, and isLowStorageMemory has already
            // shown the dialog.
            resumeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLowStorageMemory()) {
                        sendToFmRecord(RecordCommand.RECORD_STOP);
                    } else {
                        sendToFmRecord(RecordCommand.RECORD_RESUME);
                    }
                }
            });

            // Same stop choice as the recording branch of startRecording, reached without the
            // permission chain or the radio-state check.
            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecordAPI.isMusicRec()
                            && mRecord.getRecordStatus() != RecordCommand.RECORD_CANCEL) {
                        displayIsRecordStop();
                    } else {
                        musicRecordStopImgBtn.setEnabled(false);
                        sendToFmRecord(RecordCommand.RECORD_STOP);
                    }
                }
            });
        }

        // Start and stop both go through the permission chain, and startRecording decides between
        // them from the recorder state.
        musicRecordStopImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkRecordingPermissions();
            }
        });
        // Three cases. Not recording: start through the permission chain. Paused, or no RecordAPI:
        // resume, or stop if storage is low. Otherwise: pause. With mRecord null the first test
        // fails, so the tap falls through to the later cases.
        pauseResumeImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRecord != null && !mRecord.isRecording()) {
                    checkRecordingPermissions();
                } else if (mRecordAPI == null || mRecordAPI.getIsPause()) {
                    if (isLowStorageMemory()) {
                        sendToFmRecord(RecordCommand.RECORD_STOP);
                    } else {
                        sendToFmRecord(RecordCommand.RECORD_RESUME);
                    }
                } else {
                    sendToFmRecord(RecordCommand.RECORD_PAUSE);
                }
            }
        });
        normalRecordingStopImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkRecordingPermissions();
            }
        });

    }

    /**
     * Progress at RECORD_MAX_TIME means live; the distance below the maximum is how far back to
     * play. For example, with a maximum of 600 and progress released at 450, seekBarTime is 150.
     * With 100 recorded, it is clamped to 100, the thumb moves to 500 and playTime is 0. With 400
     * recorded, playTime is 250.
     */
    private void initializeTimeMachineLayoutElement() {
        mTimeMachineLayout = (LinearLayout) findViewById(R.id.v4_time_machine_view);
        mTimeMachineLevel = (SeekBar) findViewById(R.id.time_machine_icon_level);

        mTimeMachineLevel.setMax(TimeMachineInfo.RECORD_MAX_TIME);
        mTimeMachineLevel.setProgress(TimeMachineInfo.RECORD_MAX_TIME);
        mTimeMachineLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FMLog.d("T", "onStopTrackingTouch");
                int seekBarTime = TimeMachineInfo.RECORD_MAX_TIME - seekBar.getProgress();
                int totalRecordedTime = mTimeMachine
                        .getRecordedFilesDurationTime(fmaudio);
                if (totalRecordedTime < seekBarTime) {
                    seekBarTime = totalRecordedTime;
                    mTimeMachineLevel.setProgress(TimeMachineInfo.RECORD_MAX_TIME - seekBarTime);
                }
                int playTime = totalRecordedTime - seekBarTime;
                playTimeMachineRecordFile(playTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                FMLog.d("T", "onStartTrackingTouch");
                // Playback is stopped while dragging, so the release in onStopTrackingTouch
                // restarts it from the new position.
                stopTimeMachineRecordFile();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Reaching the maximum, by dragging or through mTimeMachineSeekBarUpdater, is back
                // at live, so playback of the recorded files stops.
                if (seekBar.getProgress() == TimeMachineInfo.RECORD_MAX_TIME) {
                    stopTimeMachineRecordFile();
                }
            }
        });
    }

    private void playTimeMachineRecordFile(int playTime) {
        mTimeMachine.playStart(playTime);
    }

    private void stopTimeMachineRecordFile() {
        mTimeMachine.playStop();
    }

    /**
     * Each run moves the thumb one step toward live and posts itself again after 1000 ms on the
     * inherited handler. SeekBar keeps progress at its maximum, where onProgressChanged stops
     * playback.
     */
    Runnable mTimeMachineSeekBarUpdater = new Runnable() {

        @Override
        public void run() {
            mTimeMachineLevel.setProgress(mTimeMachineLevel.getProgress() + 1);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The time machine panel and the favorites layout take turns: one is shown and the other
     * hidden.
     */
    private void updateTimeMachineUi() {
        if (mTimeMachine.isEnable()) {
            mTimeMachineLayout.setVisibility(View.VISIBLE);
            radioFavoriteLayout.setVisibility(View.INVISIBLE);
        } else {
            mTimeMachineLayout.setVisibility(View.GONE);
            radioFavoriteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only asks TimeMachine to change state. The panel is redrawn later, when TimeMachine reports
     * the outcome through update.
     */
    private void updateTimeMachineMode() {
        if (mTimeMachine.isEnable()) {
            mTimeMachine.stop();
        } else {
            mTimeMachine.start();
        }
    }

    /**
     * Wheel and buttons are disabled while recording, and also whenever the radio or recorder is
     * missing.
     */
    @Override
    public boolean isEnableRadioWheelViewAndBtn() {
        return fmradio != null && fmradio.isOn() && mRecord != null
                && !mRecord.isRecording();
    }

    @Override
    public void updateUi(boolean fmOn) {
        super.updateUi(fmOn);
        FMLog.i(T, "updateUi");
        updateRecordUi(fmOn);
    }

    /**
     * Uses the same radio-on test as isFmRadioOn, together with the recorder's live recording
     * flag.
     */
    public void updateRecordButton() {
        updateRecordButton(isOn() && desiredlyFmOn,
                (mRecord != null && mRecord.isRecording()));
    }

    /**
     * Draws the image buttons from the given state rather than from the recorder. While recording
     * with the radio on: music mode shows the stop image; normal mode shows the record image when
     * paused and the pause image otherwise, with the stop button visible. In every other case the
     * record image is shown and the normal stop button is hidden.
     */
    public void updateRecordButton(boolean fmOn, boolean isRecording) {
        if (mRecord == null) {
            return;
        }
        if (fmOn && isRecording) {
            if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
                musicRecordStopImgBtn.setImageResource(R.drawable.fm_radio_stop_off);
                musicRecordStopImgBtn
                        .setContentDescription(getString(R.string.record_stop_btn));
            } else {
                if (mRecordAPI != null && mRecordAPI.getIsPause()) {
                    pauseResumeImgBtn
                            .setImageResource(R.drawable.fm_radio_rec_on);
                    pauseResumeImgBtn
                            .setContentDescription(getString(R.string.sp_record_btn));
                } else {
                    pauseResumeImgBtn.setImageResource(R.drawable.fm_radio_pause);
                    pauseResumeImgBtn
                            .setContentDescription(getString(R.string.sp_pause_btn));
                }
                normalRecordingStopImgBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
                musicRecordStopImgBtn.setImageResource(R.drawable.fm_radio_rec_on);
                musicRecordStopImgBtn
                        .setContentDescription(getString(R.string.sp_record_btn));
            } else {
                pauseResumeImgBtn.setImageResource(R.drawable.fm_radio_rec_on);
                pauseResumeImgBtn
                        .setContentDescription(getString(R.string.sp_record_btn));
                normalRecordingStopImgBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Redraws in a fixed order: frequency controls, record buttons, the bottom layout (which
     * starts or drops the blinking drawable), then the texts.
     */
    public void updateRecordUi(boolean fmOn) {
        FMLog.i(T, "updateRecordUi");
        if (mRecord == null) {
            return;
        }
        updateFrequencyUI(fmOn);
        updateRecordButton(fmOn,
                (mRecord != null && mRecord.isRecording()));
        updateRecordBottomLayout(fmOn);
        updateRecordBottomText(fmOn);
    }

    /**
     * Previous/next buttons are hidden and the 12-key frequency view is dimmed while recording, so
     * the station cannot be changed mid-recording.
     */
    public void updateFrequencyUI(boolean fmOn) {
        FMLog.i(T, "updateFrequencyUI");
        if (mRecord == null) {
            return;
        }
        if (fmOn && (mRecord != null && mRecord.isRecording())) {
            if (getApplicationContext() != null) {
                if (DeviceStatusCheckUtil
                        .is12KeySupported(getApplicationContext())) {
                    frequencyViewLow.setRecordDim(true);
                }
            }
            frequencyPreviousBtn.setVisibility(View.INVISIBLE);
            frequencyNextBtn.setVisibility(View.INVISIBLE);
        } else {
            if (getApplicationContext() != null) {
                if (DeviceStatusCheckUtil
                        .is12KeySupported(getApplicationContext())) {
                    frequencyViewLow.setRecordDim(false);
                }
            }
            frequencyPreviousBtn.setVisibility(View.VISIBLE);
            frequencyNextBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Radio off hides every text and the 12-key pause/resume buttons. Music mode shows the song
     * count and detection state. Normal mode shows the time text, sized for circle or freeform
     * view, and updates the control buttons. While a normal recording runs, a pause shows the
     * frozen paused time; otherwise the RecordAPI timer is started.
     */
    public void updateRecordBottomText(boolean fmOn) {
        FMLog.i(T, "updateRecordBottomText");
        if (mRecord == null) {
            return;
        }
        if (!fmOn) {
            recordSongsText.setVisibility(View.GONE);
            recordStateText.setVisibility(View.GONE);
            recordTimeText.setVisibility(View.GONE);
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                pauseBtn.setVisibility(View.GONE);
                resumeBtn.setVisibility(View.GONE);
            }
            return;
        }
        boolean isPause = false;
        if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
            recordSongsText.setVisibility(View.VISIBLE);
            recordStateText.setVisibility(View.VISIBLE);
            recordTimeText.setVisibility(View.GONE);
            recordSongsText.setText(getString(R.string.record_songs,
                    mRecordAPI.getCountRecSongs()));
            updateRecordStateText();
        } else {
            if (mRecordAPI != null && mRecordAPI.getIsPause()) {
                isPause = true;
            }

            recordSongsText.setVisibility(View.GONE);
            recordStateText.setVisibility(View.GONE);
            recordTimeText.setVisibility(View.VISIBLE);

            if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                recordTimeText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_number_text_size));
                recordSongsText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_music_save_text_size));
                recordStateText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_music_detecting_text_size));
            } else {
                recordTimeText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_number_text_size_freeform));
                recordSongsText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_music_save_text_size_freeform));
                recordStateText
                        .setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                (int) getResources()
                                        .getDimension(
                                                R.dimen.v4_fm_radio_recording_music_detecting_text_size_freefrom));
            }

            updateRecordCtrlButton(isPause);
            updateRecordButton(fmOn, mRecord.isRecording());
            if (mRecordAPI != null && !mRecordAPI.isMusicRec()
                    && mRecord != null && mRecord.isRecording()) {
                if (isPause) {
                    recordTimeText.setText(mRecordAPI.getPausedTime());
                } else {
                    mRecordAPI.startTimer();
                }
            }
        }
    }

    /**
     * While recording with the radio on, the recording panel replaces the wheel and favorites and
     * the description starts blinking. Otherwise the wheel and favorites return, and the circle
     * wheel button returns only when circle view is visible on a device without 12-key support.
     */
    public void updateRecordBottomLayout(boolean fmOn) {
        FMLog.i(T,
                "updateRecordBottomLayout"
                        + (mRecord != null && mRecord.isRecording()));
        if (mRecord == null) {
            return;
        }
        if (fmOn && (mRecord != null && mRecord.isRecording())) {
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                radioWheelBtnLow.setVisibility(View.GONE);
            }
            radioFavoriteLayout.setVisibility(View.GONE);
            radioRecordingLayout.setVisibility(View.VISIBLE);
            if (!DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                circleWheelBtn.setVisibility(View.GONE);
            }
            // The blinking drawable is taken from recordDesc's background only when none is held.
            // It is nulled on stop and on a configuration change, so the next start reads it from
            // the current recordDesc view.
            if (mAniBlinking == null) {
                recordDesc.setBackgroundResource(R.anim.blinlking);
                mAniBlinking = (AnimationDrawable) recordDesc.getBackground();
            }
            mAniBlinking.start();
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                recordButtonLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                radioWheelBtnLow.setVisibility(View.VISIBLE);
            } else {
                radioWheelLayoutHigh.setVisibility(View.VISIBLE);
            }
            radioFavoriteLayout.setVisibility(View.VISIBLE);
            radioRecordingLayout.setVisibility(View.GONE);
            if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)
                    && !DeviceStatusCheckUtil
                            .is12KeySupported(getApplicationContext())) {
                circleWheelBtn.setVisibility(View.VISIBLE);
            }
            if (mAniBlinking != null) {
                mAniBlinking.stop();
                mAniBlinking = null;
            }
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                recordButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In music mode there is no pause, so the stop button and a running blink are shown. In normal
     * mode the isPause argument decides between the paused text with the record image and the
     * blinking description with the pause image. RecordAPI is not consulted, so callers pass the
     * state.
     */
    public void updateRecordCtrlButton(boolean isPause) {
        FMLog.i(T, "updateRecordCtrlButton");
        if (mRecord == null) {
            return;
        }
        if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
            pauseResumeImgBtn.setVisibility(View.INVISIBLE);
            musicRecordStopImgBtn.setVisibility(View.VISIBLE);
            if (mAniBlinking != null) {
                if (!mAniBlinking.isRunning()) {
                    mAniBlinking.start();
                }
            }
            recordDesc.setVisibility(View.VISIBLE);
            pausedText.setVisibility(View.GONE);
            if (DeviceStatusCheckUtil
                    .is12KeySupported(getApplicationContext())) {
                pauseBtn.setVisibility(View.GONE);
                resumeBtn.setVisibility(View.GONE);
            }
        } else {
            pauseResumeImgBtn.setVisibility(View.VISIBLE);
            musicRecordStopImgBtn.setVisibility(View.INVISIBLE);
            if (isPause) {
                if (mAniBlinking != null && mAniBlinking.isRunning()) {
                    mAniBlinking.stop();

                }
                recordDesc.setVisibility(View.GONE);

                pausedText.setVisibility(View.VISIBLE);
                if (DeviceStatusCheckUtil
                        .is12KeySupported(getApplicationContext())) {
                    pauseBtn.setVisibility(View.GONE);
                    resumeBtn.setVisibility(View.VISIBLE);
                }

                pauseResumeImgBtn.setImageResource(R.drawable.fm_radio_rec_on);
                pauseResumeImgBtn
                        .setContentDescription(getString(R.string.sp_record_btn));
            } else {
                if (mAniBlinking != null) {
                    if (!mAniBlinking.isRunning()) {
                        mAniBlinking.start();
                    }
                }
                recordDesc.setVisibility(View.VISIBLE);

                pausedText.setVisibility(View.GONE);
                if (DeviceStatusCheckUtil
                        .is12KeySupported(getApplicationContext())) {
                    pauseBtn.setVisibility(View.VISIBLE);
                    resumeBtn.setVisibility(View.GONE);
                }

                pauseResumeImgBtn.setImageResource(R.drawable.fm_radio_pause);
                pauseResumeImgBtn
                        .setContentDescription(getString(R.string.sp_pause_btn));
            }
        }
    }

    /**
     * Maps the recorder status to the music state text; any other status leaves the text as it is.
     * A success also schedules the reset to the waiting text.
     */
    private void updateRecordStateText() {
        if (mRecord == null) {
            return;
        }
        switch (mRecord.getRecordStatus()) {
        case MUSIC_DETECT:
            recordStateText.setText(R.string.song_recorded);
            break;
        case RECORD_SUCCESS:
            recordStateText.setText(R.string.recording_successfull);
            resetRecordState();
            break;
        case RECORD_CANCEL:
            recordStateText.setText(R.string.music_waiting);
            break;
        }
    }

    /**
     * Runs on RECORD_START_FINISHED while the radio is on. It draws the running, unpaused state
     * directly instead of reading it back from the recorder.
     */
    public void recStarted() {
        FMLog.i(T, "recStarted");
        if (mRecord == null) {
            return;
        }
        if (mRecordAPI != null && mRecordAPI.isMusicRec()) {
            recordStateText.setText(R.string.music_waiting);
        }
        updateFmRadio();
        updateRecordCtrlButton(false);
        updateRecordButton(true, true);
    }

    /**
     * The storage check after a stop or failed start is left to Record.
     */
    private void recFinishedOrFail() {
        if (mRecord != null) {
            mRecord.checkMemoryStop();
        }
    }

    public void recPauseStarted() {
        FMLog.i(T, "recPauseStarted");
        if (mRecord == null) {
            return;
        }
        updateRecordCtrlButton(true);
    }

    public void recResumeStarted() {
        FMLog.i(T, "recResumeStarted");
        if (mRecord == null) {
            return;
        }
        updateRecordCtrlButton(false);
    }

    /**
     * Redraws the record button as not recording. The radio flag is read from isOn alone.
     */
    public void recStopped() {
        FMLog.i(T, "recStopped");
        if (mRecord == null) {
            return;
        }
        updateFmRadio();
        updateRecordButton(isOn(), false);
    }

    // send recording command to FmRecord
    private void sendToRecordStart() {
        Message msg = Message
                .obtain(null, RecordCommand.RECORD_START.ordinal(), 0, 0);
        msg.obj = ((CurrentStationInterface) getApplicationContext())
                .currentStation().getFrequencyString();
        if (mRecord != null) {
            mRecord.sendMessage(msg);
        }
    }

    // send recording command to FmRecord
    private void sendToFmRecord(RecordCommand command) {
        Message msg = Message.obtain(null, command.ordinal(), 0, 0);
        if (mRecord != null) {
            mRecord.sendMessage(msg);
        }
    }

    /**
     * Both dialogs share one tag, the FmAlertDialog class name.
     */
    private void displayLowMemoryDialog() {
        showDialogWithTag(FmAlertDialog.newInstanceLowMemory(),
                FmAlertDialog.class.getSimpleName());
    }

    private void displayIsRecordStop() {
        showDialogWithTag(FmAlertDialog.newInstanceIsRecordStop(),
                FmAlertDialog.class.getSimpleName());
    }

    private boolean isFmRadioOn() {
        return isOn() && desiredlyFmOn;
    }

    public void displaySettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Shows the low-memory dialog as a side effect whenever it returns true, so callers only have
     * to abort or stop.
     */
    public boolean isLowStorageMemory() {
        if (StorageUtil.isLowStorageMemory(getApplicationContext())) {
            displayLowMemoryDialog();
            return true;
        } else {
            return false;
        }
    }

    // handle recording command response
    class RecordResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            RecordCommand command = RecordCommand.getRecordCommand(msg.what);
            boolean fmRadioOn = isOn() && desiredlyFmOn;
            FMLog.d(T, "RecordResultHandler received " + command);
            if (mRecord == null) {
                return;
            }
            switch (command) {
            case RECORD_START_FINISHED:
                if (isFmRadioOn()) {
                    recStarted();
                }
                break;
            case RECORD_PAUSE_FINISHED:
            case RECORD_PAUSE_FAIL:
                recPauseStarted();
                break;
            case RECORD_RESUME_FINISHED:
            case RECORD_RESUME_FAIL:
                recResumeStarted();
                break;
            // A failed start still runs the memory check, then redraws the record buttons for
            // whatever is recording now.
            case RECORD_START_FAIL:
                recFinishedOrFail();
                if (isFmRadioOn()) {
                    updateRecordButton();
                }
                break;
            // The stop button is enabled again before anything else. The storage check shows the
            // low-memory dialog if needed, and its result is not used. The buttons are redrawn
            // only while the radio is on.
            case RECORD_STOP_FINISHED:
                musicRecordStopImgBtn.setEnabled(true);
                isLowStorageMemory();
                recFinishedOrFail();
                if (isFmRadioOn()) {
                    recStopped();
                }
                break;
            // A mode switch between music and normal recording redraws the texts and picks the
            // matching image button.
            case RECORD_MODE_CHANGED:
                updateRecordBottomText(fmRadioOn);
                updateRecordButton();
                break;
            // The detection-state replies only change the music state text, and only once the view
            // has been bound.
            case MUSIC_DETECT:
                if (recordStateText != null) {
                    recordStateText.setText(R.string.song_recorded);
                }
                break;
            case RECORD_SUCCESS:
                if (recordStateText != null) {
                    recordStateText.setText(R.string.recording_successfull);
                    resetRecordState();
                }
                break;
            case RECORD_CANCEL:
                if (recordStateText != null) {
                    recordStateText.setText(R.string.music_waiting);
                }
                break;
            }
        }
    }

    /**
     * Button.setTextSize(float) takes scaled pixels. A width of 0 with weight 1 makes sibling
     * buttons in a horizontal LinearLayout share free space equally.
     */
    private void setLayoutSize(Button button) {
        button.setTextSize(25);

        // Give all buttons the same width and text size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        button.setLayoutParams(layoutParams);
    }

    /**
     * Continues the permission chain: an audio result leads to the storage check, and a storage
     * result leads to startRecording. When the helper reports a denial it deals with it and the
     * chain ends. Other request codes are left to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == RECORD_PERMISSION_REQUEST_CODE) {

            // Check if permissions have been explicitly denied
            if (RequestPermissionsHelper.handlePermissionRequestResult(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    true, new DefaultUiProvider())) {
                return;
            }

            // Check storage permissions
            checkStoragePermission();

        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Check if permissions have been explicitly denied
            if (RequestPermissionsHelper.handlePermissionRequestResult(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    true, new DefaultUiProvider())) {
                return;
            }

            startRecording();

        }
    }

    /**
     * Second step of the chain. With storage permission granted it goes straight to
     * startRecording; otherwise it asks, and onRequestPermissionsResult continues.
     */
    private void checkStoragePermission() {
        // Ensure storage permissions are granted
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
            return;
        }
        // Permission granted, start recording
        startRecording();

    }
}
