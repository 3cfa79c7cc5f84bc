/*
 * Builds the FM radio notification's RemoteViews and its action buttons from a display state the
 * caller sets with setNotifyWidgetStatus. updateRemoteView reads station name and frequency from
 * the current-status provider, inflates the given layout, and lays it out for power off, radio
 * paused, or an on-air state such as scanning or recording. It then wires the seek, delete and
 * info-area clicks as broadcast or activity PendingIntents. createNotiViewActionBtn adds record,
 * pause or stop actions to a Notification.Builder while recording, and sendRecordEventCommand
 * forwards record commands to the Record handler. The Context must implement RadioInterface and
 * RecordingInterface, and also CurrentStationInterface when a record start is sent.
 */
package com.lge.fmradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.record.Record;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;

public class FmRemoteViewNotification {

    private static final String TAG = FmRemoteViewNotification.class
            .getSimpleName();

    // M: remoteView Seek
    private static final String REQUEST_COMMAND = "request";

    /**
     * Values stored under REQUEST_COMMAND in each command broadcast; the receiving service tells
     * requests apart by this extra, since all of them share one action string.
     */
    private static final String SEEK_FW_COMMAND_BROADCAST = "seek_forward";

    private static final String SEEK_BW_COMMAND_BROADCAST = "seek_backward";

    // M: remoteView power off
    private static final String POWER_OFF_COMMAND_BROADCAST = "power_off";

    // M: remoteView record start
    private static final String RECORD_START_COMMAND_BROADCAST = "record_start";

    // M: remoteView record pause
    private static final String RECORD_PAUSE_COMMAND_BROADCAST = "record_pause";

    /**
     * Command value put in the extras bundle of the RecordActivity launch used when storage is
     * low, not in a broadcast.
     */
    private static final String RECORD_LOW_MEMORY_COMMAND_BROADCAST = "low_memory_record";

    // M: remoteView record stop
    private static final String RECORD_STOP_COMMAND_BROADCAST = "record_stop";

    private static final String MUSIC_RECORD_SUCCESS_STOP_COMMAND_BROADCAST = "music_rec_sucess";

    /**
     * Extra key naming the source of a request: notification intents carry
     * VALUE_WIDGET_STATE_CAUSE, while record messages sent to Record carry "external_broadcast".
     */
    private static final String KEY_CAUSE = "cause";

    private static final String VALUE_WIDGET_STATE_CAUSE = "fmradio_widget";

    // M: remoteView intents
    private static final int PENDING_INTENT_ID_DEFAULT = 500;

    // M: remoteView intents
    private static final int PENDING_INTENT_ID_FMRADIO_ENTER = 501;

    // M: remoteView intents
    private static final int PENDING_INTENT_ID_SEEK_FORWARD = 502;

    // M: remoteView intents
    private static final int PENDING_INTENT_ID_SEEK_BACKWARD = 503;

    // M: remoteView intents
    private static final int PENDING_INTENT_ID_POWER_OFF = 1051;

    // M: remoteView for Record Start Pending
    private static final int PENDING_INTENT_ID_RECORD_START = 1052;

    // M: remoteView for Record Pause Pending
    private static final int PENDING_INTENT_ID_RECORD_PAUSE = 1053;

    // M: remoteView for Record Stop Pending
    private static final int PENDING_INTENT_ID_RECORD_STOP = 1054;

    /**
     * Request codes must stay distinct per PendingIntent, because Android matches PendingIntents
     * by intent identity without extras. Two command broadcasts with the same action and code
     * would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier command
     * extra.
     */
    private static final int PENDING_INTENT_ID_RECORD_STOP_LOW_MEMORY = 1056;

    private static final int PENDING_INTENT_ID_MUSIC_RECORD_SUCC_STOP = 1055;

    // M: remoteView index : POWR_ON/ OFF
    private static final int POWERON_INDEX = 0;

    // M: remoteView index : station Name
    private static final int CURRENT_STATION_NAME_INDEX = 1;

    // M: remoteView index : CurrentFrequency
    private static final int CURRENT_FREQUENCY_INDEX = 2;

    // M: remoteView index : RECORDING
    private static final int RECORDING_INDEX = 4;

    /**
     * Package and class names used with setClassName to build explicit intents for the launch
     * activities.
     */
    private static final String TARGET_PACKAGE = "com.lge.fmradio";

    private static final String TARGET_ACTIVITY = "com.lge.fmradio.IntroActivity";

    private static final String RECORD_TARGET_ACTIVITY = "com.lge.fmradio.RecordActivity";

    /**
     * Queried by queryCurrentStatus, which reads columns by position: 0 power flag, 1 station
     * name, 2 frequency, 4 recording flag. Column 3 is not read.
     */
    private static final Uri currentStatus = Uri
            .parse("content://com.lge.provider.fmradio/current_status");

    private Context mContext = null;

    /**
     * Consulted only when the queried station name is empty, to fall back to the current program
     * service text.
     */
    private FmRadio fmradio = null;

    private Record mRecord = null;

    /**
     * Chooses both the layout and whether the seek and info clicks are wired; it changes only
     * through setNotifyWidgetStatus.
     */
    private NotifyWidgetStatus mNotifyWidgetStatus = NotifyWidgetStatus.POWER_OFF;

    /**
     * Overwritten by each successful query; an empty value makes the title fall back to fmradio,
     * then to the on-air string.
     */
    private String stationName = "";

    /**
     * Raw value from the provider; the display divides it by 100.
     */
    private int frequency;

    /**
     * Layout resource id; -1 until updateRemoteView supplies one.
     */
    private int remoteViewId;

    /**
     * Recreated by every updateNotiControlArea call; all the layout helpers write into it, so they
     * must run only after it is built.
     */
    private RemoteViews mRemoteView = null;

    private static final String RECORD_LOW_MEMORY_ACTION = "com.lge.fmradio.REC_STOP_DUE_LOWMEMORY";

    private static final String MUSIC_RECORD_SUCCESS_STOP_ACTION = "com.lge.fmradio.MUSIC_REC_STOP_SUCCESS";

    /**
     * POWER_OFF and POWER_PAUSE get their own layouts; every other value, RECORDING_STOP included,
     * uses the on-air layout.
     */
    public enum NotifyWidgetStatus {
        POWER_OFF, POWER_PAUSE, POWER_ON, SCANNING, SCAN_FINISH, RECORDING,
        RECORDING_PAUSE,
        RECORDING_STOP,
    }

    /**
     * The casts throw ClassCastException unless the context implements both interfaces, so only
     * such a context can construct this object.
     */
    private FmRemoteViewNotification(Context context, int remoteViewId) {

        this.remoteViewId = remoteViewId;

        mContext = context;

        fmradio = ((RadioInterface) context).getFmRadio();

        mRecord = ((RecordingInterface) context).getRecord();

    }

    public FmRemoteViewNotification(Context context) {
        this(context, -1);
    }

    /**
     * The query runs first so that stationName and frequency are fresh before the layout reads
     * them. A new RemoteViews is built on each call, so no earlier view settings carry over.
     */
    public RemoteViews updateRemoteView(int remoteViewId, int notiId) {

        this.remoteViewId = remoteViewId;

        setNotificationID(notiId);

        this.queryCurrentStatus();

        return createRemoteView(updateNotiControlArea(this.remoteViewId));

    }

    /**
     * Delete-button action: a power-off request broadcast to the radio service, rather than a
     * plain dismissal.
     */
    private PendingIntent clearFmRadioNotification() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, POWER_OFF_COMMAND_BROADCAST);

        return PendingIntent
                .getBroadcast(mContext, PENDING_INTENT_ID_POWER_OFF, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Seek requests share the service action and differ only in the command extra and request
     * code.
     */
    private PendingIntent getSeekForwardPendingIntent() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, SEEK_FW_COMMAND_BROADCAST);

        return PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_SEEK_FORWARD, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getSeekBackwardPendingIntent() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, SEEK_BW_COMMAND_BROADCAST);

        return PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_SEEK_BACKWARD, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Public so callers can use it as the notification content intent. FLAG_ACTIVITY_NEW_TASK is
     * needed because the start does not come from an activity.
     */
    public PendingIntent getLaunchActivityPendingIntent() {

        Intent intent = new Intent();

        intent.setClassName(TARGET_PACKAGE, TARGET_ACTIVITY);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(mContext,
                PENDING_INTENT_ID_FMRADIO_ENTER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getRecordPauseActionPendingIntent() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, RECORD_PAUSE_COMMAND_BROADCAST);

        return PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_RECORD_PAUSE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getRecordStopActionPendingIntent() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, RECORD_STOP_COMMAND_BROADCAST);

        return PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_RECORD_STOP, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getRecordActionPendingIntent() {
        Intent intent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        intent.putExtra(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intent.putExtra(REQUEST_COMMAND, RECORD_START_COMMAND_BROADCAST);

        return PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_RECORD_START, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * When isRadioOn is false, the seek and info-area views get a null PendingIntent, so tapping
     * them does nothing. The delete button is always wired, so power off stays reachable in every
     * state.
     */
    private RemoteViews createRemoteView(RemoteViews views) {

        FMLog.d(TAG, "createRemoteView");

        views.setOnClickPendingIntent(
                R.id.noti_arrow_seek_btn_next, isRadioOn() ? getSeekForwardPendingIntent() : null);

        views.setOnClickPendingIntent(
                R.id.noti_arrow_seek_btn_pre, isRadioOn() ? getSeekBackwardPendingIntent() : null);

        views.setOnClickPendingIntent(R.id.noti_delete_btn, clearFmRadioNotification());

        views.setOnClickPendingIntent(
                R.id.fmradio_info_display, isRadioOn() ? getLaunchActivityPendingIntent() : null);

        return views;

    }

    private RemoteViews updateNotiControlArea(int remoteViewId) {

        mRemoteView = new RemoteViews(mContext.getPackageName(), remoteViewId);

        createNotiViewByMode();

        return mRemoteView;

    }

    /**
     * Only the two recording states add actions; every other state leaves the builder's actions as
     * they are. RECORDING passes true, which yields pause and stop actions, and RECORDING_PAUSE
     * passes false, which yields record (resume) and stop.
     */
    public void createNotiViewActionBtn(Notification.Builder builder) {

        FMLog.d(TAG, "createNotiViewActionBtn");
        switch (getNotifyWidgetStatus()) {
        // M: add recording and recording pause action button
            case RECORDING:
                addNotificationActionView(builder, true);
                break;

            case RECORDING_PAUSE:
                addNotificationActionView(builder, false);

                break;

            default:
                break;

        }

    }

    /**
     * Builder.setActions replaces any earlier actions. When storage is low, the record button
     * opens RecordActivity instead of broadcasting a start, so the start request does not go to
     * the service.
     */
    private void addRecordStateActionViews(Notification.Builder builder) {

        FMLog.d(TAG, "addRecordStateActionViews");

        Notification.Action recordAction = new Notification.Action.Builder(null, mContext.getString(R.string.sp_record_btn),
                getRecordActionPendingIntent()).build();

        // Record button that opens RecordActivity when storage is low
        Notification.Action recordActionForLowStorage = new Notification.Action.Builder(null, mContext.getString(R.string.sp_record_btn),
                getLaunchRecordActivityPendingIntent()).build();

        Notification.Action stopAction = new Notification.Action.Builder(null, mContext.getString(R.string.record_stop_btn),
                getRecordStopActionPendingIntent()).build();

        if (isLowStorageMemory()) {
            builder.setActions(recordActionForLowStorage, stopAction);
        } else {
            builder.setActions(recordAction, stopAction);
        }

    }

    private void addPauseStateActionViews(Notification.Builder builder) {
        FMLog.d(TAG, "addPauseStateActionViews");

        builder.setActions(
                new Notification.Action.Builder(null, mContext.getString(R.string.sp_pause_btn),
                        getRecordPauseActionPendingIntent()).build(),
                new Notification.Action.Builder(null, mContext.getString(R.string.record_stop_btn),
                        getRecordStopActionPendingIntent()).build()
        );

    }

    /**
     * isPlaying is true while the record status is anything but RECORD_CANCEL. In that case the
     * stop button opens RecordActivity with the music-success action; otherwise it broadcasts a
     * plain stop request.
     */
    private void addMusicRecStopActionViews(Notification.Builder builder, boolean isPlaying) {

        FMLog.d(TAG, "addMusicRecStateActionViews");

        PendingIntent pendingIntentAction = isPlaying ? getLaunchMusicRecordActivityPendingIntent()
                : getRecordStopActionPendingIntent();

        builder.setActions(
                new Notification.Action.Builder(null, mContext.getString(R.string.record_stop_btn),
                        pendingIntentAction).build()
        );

    }

    /**
     * The activity receives the cause and the low-memory command in its extras, under its own
     * request code, so it stays separate from the music-stop launch intent.
     */
    private PendingIntent getLaunchRecordActivityPendingIntent() {

        Intent intent = new Intent(mContext, RecordActivity.class);

        Bundle intentBundle = new Bundle();
        intentBundle.putString(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intentBundle.putString(REQUEST_COMMAND, RECORD_LOW_MEMORY_COMMAND_BROADCAST);

        intent.setAction(RECORD_LOW_MEMORY_ACTION);

        intent.setClassName(TARGET_PACKAGE, RECORD_TARGET_ACTIVITY);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(intentBundle);

        return PendingIntent.getActivity(mContext, PENDING_INTENT_ID_RECORD_STOP_LOW_MEMORY,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getLaunchMusicRecordActivityPendingIntent() {

        Intent intent = new Intent(mContext, RecordActivity.class);

        Bundle intentBundle = new Bundle();
        intentBundle.putString(KEY_CAUSE, VALUE_WIDGET_STATE_CAUSE);
        intentBundle.putString(REQUEST_COMMAND, MUSIC_RECORD_SUCCESS_STOP_COMMAND_BROADCAST);

        intent.setAction(MUSIC_RECORD_SUCCESS_STOP_ACTION);

        intent.setClassName(TARGET_PACKAGE, RECORD_TARGET_ACTIVITY);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(intentBundle);

        return PendingIntent.getActivity(mContext, PENDING_INTENT_ID_MUSIC_RECORD_SUCC_STOP,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    // M: add recording and recording pause action button
    private void addNotificationActionView(Notification.Builder builder, boolean isRecord) {
        FMLog.d(TAG, "addNotificationActionView");

        // A music recording overrides isRecord: it always gets the single stop action.
        if (mRecord.getRecordAPI().isMusicRec()) {
            addMusicRecStopActionViews(builder,
                    mRecord.getRecordStatus() != RecordCommand.RECORD_CANCEL);
        } else {
            if (isRecord) {
                addPauseStateActionViews(builder);

            } else {
                addRecordStateActionViews(builder);
            }
        }

    }

    /**
     * A NullPointerException during layout is caught and printed, so the caller still gets the
     * partly filled view rather than a crash.
     */
    private void createNotiViewByMode() {

        try {
            FMLog.d(TAG, "createNotiViewByMode");

            switch (getNotifyWidgetStatus()) {
                case POWER_OFF:
                    createPowerOffMode();
                    break;

                case POWER_PAUSE:
                    createPowerPauseMode();
                    break;

                case RECORDING:
                case RECORDING_PAUSE:
                case RECORDING_STOP:
                case SCANNING:
                case SCAN_FINISH:
                case POWER_ON:
                    createPowerOnMode();
                    break;

                default:
                    createPowerOffMode();
                    break;
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * updatePauseModeTitle runs after updateRadioPauseMode, so the paused string is the final
     * title text.
     */
    private void createPowerPauseMode() {
        FMLog.d(TAG, "createPowerPauseMode");

        updateRadioPauseMode();

        updateNotiDisplayInfoTitle(false);
        updateFrequencyText();

    }

    /**
     * The order matters: updateNotiDisplayInfoTitle hides the record, pause and scan indicators,
     * and updateNotiViewByMode then shows the one the state needs. Swapping the two calls would
     * hide that indicator again.
     */
    private void createPowerOnMode() {
        FMLog.d(TAG, "createPowerOnMode");
        updateNotiDisplayInfoTitle(true);

        updateFrequencyText();

        updateNotiViewByMode();
    }

    /**
     * POWER_ON, SCAN_FINISH and RECORDING_STOP fall to the default branch, which enables the seek
     * buttons.
     */
    private void updateNotiViewByMode() {
        try {
            FMLog.d(TAG, "updateNotiViewByMode");

            switch (getNotifyWidgetStatus()) {
                case RECORDING:
                    updateRecordingMode();
                    break;

                case RECORDING_PAUSE:
                    updateRecordPauseMode();
                    break;

                case SCANNING:
                    updateScanningMode();
                    break;

                default:
                    updateNormalMode();
                    break;
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void updateNormalMode() {
        FMLog.d(TAG, "updateNormalMode");

        seekControlButtonView(true);

    }

    /**
     * While recording is paused, the title line is hidden, the seek buttons are dimmed, and only
     * the pause indicator shows.
     */
    private void updateRecordPauseMode() {
        FMLog.d(TAG, "updateRecordPauseMode");

        disableStationAndControlbtn();

        // M: display Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: display Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.VISIBLE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);
    }

    /**
     * While recording, the title line is hidden, the seek buttons are dimmed, and only the record
     * indicator shows.
     */
    private void updateRecordingMode() {

        FMLog.d(TAG, "updateRecordingMode");

        disableStationAndControlbtn();

        // M: display Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.VISIBLE);

        // M: display Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);
    }

    /**
     * While scanning, the title line is hidden, the seek buttons are dimmed, and only the scan
     * indicator shows.
     */
    private void updateScanningMode() {

        FMLog.d(TAG, "updateScanningMode");

        disableStationAndControlbtn();

        // M: display Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: display Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.VISIBLE);
    }

    private void updateRadioPauseMode() {

        FMLog.d(TAG, "updateRadioPauseMode");
        seekControlButtonView(false);

        // M: display Title
        mRemoteView.setViewVisibility(R.id.noti_line2_text, View.VISIBLE);

        // M: dispaly Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: dispaly Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);

    }

    /**
     * Shows the app title with every indicator hidden. The seek clicks are also unwired in this
     * state, because isRadioOn is false for POWER_OFF.
     */
    private void createPowerOffMode() {
        FMLog.d(TAG, "createPowerOffMode");

        // M: display Title
        mRemoteView.setViewVisibility(R.id.noti_line2_text, View.VISIBLE);
        mRemoteView.setTextViewText(R.id.noti_line2_text, mContext
                .getResources().getString(R.string.sp_app_title_NORMAL));

        // M: dispaly Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: dispaly Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);

        seekControlButtonView(false);

    }

    /**
     * The frequency is divided by 100 and shown with one decimal: 10110 becomes "101.1" followed
     * by the unit string, or the unit string followed by " 101.1" for right-to-left languages.
     * String.format uses the default locale, so the decimal separator follows the device locale.
     */
    private void updateFrequencyText() {

        FMLog.d(TAG, "updateFrequencyText");

        // Right-to-left languages put the unit before the frequency
        if (Conveniences.isR2LLanguage()) {

            mRemoteView.setTextViewText(R.id.noti_freq_text, mContext
                    .getResources().getString(R.string.MHz_text)
                    + String.format(" %.1f", (frequency / 100.0)));

        } else {

            mRemoteView.setTextViewText(
                    R.id.noti_freq_text,
                    String.format("%.1f " + mContext.getResources()
                            .getString(R.string.MHz_text), (frequency / 100.0)));
        }

    }

    /**
     * The title text comes from the first non-empty of three sources: the queried station name,
     * then fmradio.currentProgramService(), then the on-air string.
     */
    private void updateNotiDisplayInfoTitle(boolean isRadioOn) {

        FMLog.d(TAG, "updateNotiDisplayInfoTitle");

        if (isRadioOn) {

            // M: STATION NAME
            String progServiceText = "";

            if (stationName.equals("")) {

                progServiceText = fmradio.currentProgramService();

            } else {

                progServiceText = stationName;

            }

            if ("".equals(progServiceText)) {

                mRemoteView.setTextViewText(R.id.noti_line2_text, mContext
                        .getResources().getString(R.string.sp_on_air_NORMAL));

            } else {

                FMLog.d(TAG, "StatioName update");
                mRemoteView.setTextViewText(R.id.noti_line2_text,
                        progServiceText);
            }

            updateNormalModeTitle();

        } else {

            updatePauseModeTitle();

        }

    }

    private void updateNormalModeTitle() {

        FMLog.d(TAG, "updateNormalModeTitle");

        // M: display Title
        mRemoteView.setViewVisibility(R.id.noti_line2_text, View.VISIBLE);

        // M: dispaly Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: dispaly Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);

    }

    private void updatePauseModeTitle() {

        FMLog.d(TAG, "updatePauseModeTitle");

        // M: display Title
        mRemoteView.setViewVisibility(R.id.noti_line2_text, View.VISIBLE);
        // M: display paused text
        mRemoteView.setTextViewText(R.id.noti_line2_text, mContext
                .getResources().getString(R.string.sp_Paused_Noti_NORMAL));

        // M: dispaly Record
        mRemoteView.setViewVisibility(R.id.noti_record, View.GONE);

        // M: dispaly Pause
        mRemoteView.setViewVisibility(R.id.noti_pause, View.GONE);

        // M: dispaly scan
        mRemoteView.setViewVisibility(R.id.noti_scan, View.GONE);

    }

    private void disableStationAndControlbtn() {

        mRemoteView.setViewVisibility(R.id.noti_line2_text, View.GONE);

        seekControlButtonView(false);

    }

    /**
     * setInt calls the named method on the remote image views. Enabled buttons get the ripple
     * background and full alpha 255; disabled buttons get background 0, which removes it, and
     * alpha 77, about 30% opacity.
     */
    private void seekControlButtonView(boolean enabled) {

        mRemoteView.setInt(R.id.noti_arrow_seek_btn_pre, "setBackgroundResource", enabled ?
                R.drawable.notification_button_ripple : 0);

        mRemoteView.setInt(R.id.noti_arrow_seek_btn_next, "setBackgroundResource", enabled ?
                R.drawable.notification_button_ripple : 0);

        mRemoteView.setInt(R.id.noti_arrow_seek_btn_pre, "setImageAlpha", enabled ? 255 : 77);

        mRemoteView.setInt(R.id.noti_arrow_seek_btn_next, "setImageAlpha", enabled ? 255 : 77);

    }

    /**
     * RECORD_START also sends the station frequency; pause, stop and resume send only the command.
     * Any other command is ignored.
     */
    public void sendRecordEventCommand(RecordCommand command) {

        switch (command) {

            case RECORD_START:
                sendRecStartEventMessage();
                break;

            case RECORD_PAUSE:
            case RECORD_STOP:
            case RECORD_RESUME:
                sendRecRestEventMessage(command);
                break;

            default:
                break;

        }
    }

    private void sendRecRestEventMessage(RecordCommand command) {

        // The message's what is the enum ordinal, so the receiving handler depends on the
        // RecordCommand order; reordering the enum changes the codes it receives.
        Message message = Message.obtain(null, command.ordinal(), 0, 0);
        message.getData().putString(KEY_CAUSE, "external_broadcast");
        mRecord.sendMessage(message);

    }

    private void sendRecStartEventMessage() {

        Message message = Message.obtain(null, RecordCommand.RECORD_START.ordinal(), 0, 0);
        message.getData().putString(KEY_CAUSE, "external_broadcast");
        // Requires the context to implement CurrentStationInterface; the frequency string rides in
        // obj for the recording.
        message.obj = ((CurrentStationInterface) mContext).currentStation()
                .getFrequencyString();
        mRecord.sendMessage(message);

    }

    private boolean isLowStorageMemory() {
        return StorageUtil.isLowStorageMemory(mContext);
    }

    /**
     * The result defaults to POWER_OFF, and the recording flag overrides the power flag. With a
     * null cursor or no row, stationName and frequency keep their previous values. The cursor is
     * closed in finally even if a column read throws.
     */
    private NotifyWidgetStatus queryCurrentStatus() {

        Cursor cursor = mContext.getContentResolver().query(currentStatus,
                null, null, null, null);

        NotifyWidgetStatus status = NotifyWidgetStatus.POWER_OFF;

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    if (cursor.getInt(POWERON_INDEX) == 1) {
                        status = NotifyWidgetStatus.POWER_ON;
                    }

                    this.stationName = cursor.getString(CURRENT_STATION_NAME_INDEX);

                    this.frequency = cursor.getInt(CURRENT_FREQUENCY_INDEX);

                    if (cursor.getInt(RECORDING_INDEX) == 1) {
                        status = NotifyWidgetStatus.RECORDING;
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return status;
    }

    /**
     * Returns -1 until updateRemoteView has stored an id.
     */
    public int getNotificationID() {
        return mNotificationID;
    }

    private void setNotificationID(int notificationID) {
        this.mNotificationID = notificationID;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    public void setScanning(boolean state) {
        this.mIsScanning = state;
    }

    public boolean isRecordPause() {
        return mIsRecordPause;
    }

    public void setRecordPause(boolean state) {
        this.mIsRecordPause = state;
    }

    private int mNotificationID = -1;

    private boolean mIsScanning = false;

    private boolean mIsRecordPause = false;

    /**
     * The new state only shows on the next updateRemoteView or createNotiViewActionBtn call;
     * nothing is redrawn here.
     */
    public void setNotifyWidgetStatus(NotifyWidgetStatus status) {

        this.mNotifyWidgetStatus = status;

        FMLog.d(TAG, "setNotifyWidgetStatus = " + mNotifyWidgetStatus.ordinal());
    }

    public NotifyWidgetStatus getNotifyWidgetStatus() {
        return mNotifyWidgetStatus;
    }

    /**
     * False for POWER_OFF, POWER_PAUSE and RECORDING_STOP, and true for every other state. In
     * those three states, createRemoteView leaves the seek and info-area taps unwired.
     */
    private boolean isRadioOn() {

        return mNotifyWidgetStatus == NotifyWidgetStatus.POWER_ON
                || isRecordingOnWidget() || isRecordingPauseOnWidget()
                || isScanOnWidget();

    }

    private boolean isRecordingOnWidget() {

        return mNotifyWidgetStatus == NotifyWidgetStatus.RECORDING;

    }

    private boolean isRecordingPauseOnWidget() {

        return mNotifyWidgetStatus == NotifyWidgetStatus.RECORDING_PAUSE;

    }

    private boolean isScanOnWidget() {

        return (mNotifyWidgetStatus == NotifyWidgetStatus.SCANNING || isScanFinishOnWidget());

    }

    private boolean isScanFinishOnWidget() {
        return mNotifyWidgetStatus == NotifyWidgetStatus.SCAN_FINISH;
    }

}
