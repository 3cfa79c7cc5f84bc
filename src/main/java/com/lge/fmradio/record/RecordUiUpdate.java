/*
 * Keeps the elapsed time of a recording and shows it as hh:mm:ss in a TextView, refreshed by a
 * Handler runnable every 100 ms. Elapsed time is recPausedTime, the total banked before the last
 * pause, plus SystemClock.elapsedRealtime minus recStartedTime. Pausing banks the running span
 * with setRecordPauseTime, and resuming moves the start mark with setRecordRestartTime.
 * initializationUI must come before the timer or text methods, since the TextView and Context
 * start null.
 */
package com.lge.fmradio.record;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.fmradio.R;

public class RecordUiUpdate {

    private long recStartedTime = 0;
    private long recPausedTime = 0;
    private boolean isRecording = false;
    /**
     * When set, initialRecordTime and initialRecordTimeText do nothing.
     */
    private boolean isSetMusicRec = false;
    private boolean isPause = false;

    private TextView recordTimeText = null;
    private Context mContext = null;
    /**
     * Created on the constructing thread, so timer posts run on that thread's Looper.
     */
    private Handler handler = new Handler();

    public RecordUiUpdate() {
        mContext = null;
    }

    public void initialRecordTime() {
        if (!isSetMusicRec) {
            recStartedTime = SystemClock.elapsedRealtime();
            recPausedTime = 0;
            startTimer();
        }
    }

    public void initialRecordTimeText() {
        if (!isSetMusicRec) {
            recordTimeText.setText( String.format("%02d", 0) + ":" + String.format("%02d", 0) + ":" + String.format("%02d", 0));
        }
    }

    public void initializationUI(Context context, ImageView rsCounter, TextView recordTime) {
        mContext = context;
        recordTimeText = recordTime;
    }

    /**
     * Moves the start mark to now before computing, so the result is about recPausedTime alone; as
     * a side effect, the next running span is counted from this call.
     */
    public String getPausedTime() {
        setRecordRestartTime();
        long timerValue = SystemClock.elapsedRealtime() - recStartedTime + recPausedTime;
        long seconds = timerValue / 1000;
        String sec = getTwoLengthNum(seconds % 60);
        String min = getTwoLengthNum(timerValue / 60000 % 60);
        String hour = getTwoLengthNum(seconds / 60 / 60);

        return String.format("%02d", Integer.parseInt(hour)) + ":" + String.format("%02d", Integer.parseInt(min)) + ":" + String.format("%02d", Integer.parseInt(sec));
    }

    public void setMusicRec(boolean set) {
        isSetMusicRec = set;
    }

    public boolean isMusicRec() {
        return isSetMusicRec;
    }

    public boolean getIsPause() {
        return isPause;
    }

    public void setIsPause(boolean state) {
        isPause = state;
    }

    public boolean getIsRecording() {
        return isRecording;
    }

    public void setIsRecording(boolean state) {
        isRecording = state;
    }

    /**
     * Banks the running span: started at 10000 ms and paused at 25000 ms gives 15000 ms. After
     * setRecordRestartTime at 40000 ms, a reading at 43000 ms gives 3000 + 15000 = 18000 ms, shown
     * as 00:00:18.
     */
    public void setRecordPauseTime() {
        recPausedTime = SystemClock.elapsedRealtime() + recPausedTime - recStartedTime;
    }

    public void setRecordRestartTime() {
        recStartedTime = SystemClock.elapsedRealtime();
    }

    public void resetRecordTime() {
        recPausedTime = 0;
    }

    /**
     * Example: 3725000 ms is 3725 s, so sec is 05, min is 62 % 60 = 02 and hour is 01, giving
     * 01:02:05; hours are not wrapped.
     */
    public String getRecordedTime() {
        long timerValue = SystemClock.elapsedRealtime() - recStartedTime + recPausedTime;
        long seconds = timerValue / 1000;
        String sec = getTwoLengthNum(seconds % 60);
        String min = getTwoLengthNum(timerValue / 60000 % 60);
        String hour = getTwoLengthNum(seconds / 60 / 60);

        return hour + ":" + min + ":" + sec;
    }

    /**
     * Pads only values below 10, so 100 hours stays three digits.
     */
    private String getTwoLengthNum(long num) {
        return (10 > num ? "0" : "") + num;
    }

    /**
     * Each call starts another self-reposting chain; stopTimer removes every pending post of
     * timeUpdater.
     */
    public void startTimer() {
        handler.post(timeUpdater);
    }

    public void stopTimer() {
        handler.removeCallbacks(timeUpdater);
    }

    Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {

            long timerValue = SystemClock.elapsedRealtime() - recStartedTime + recPausedTime;
            long seconds = timerValue / 1000;
            String sec = getTwoLengthNum(seconds % 60);
            String min = getTwoLengthNum(timerValue / 60000 % 60);
            String hour = getTwoLengthNum(seconds / 60 / 60);

            recordTimeText.setText( String.format("%02d", Integer.parseInt(hour)) + ":" + String.format("%02d", Integer.parseInt(min)) + ":" + String.format("%02d", Integer.parseInt(sec)));

            // Spoken text skips any part equal to 00 and is empty at zero elapsed time.
            recordTimeText.setContentDescription(
                    ((hour.equals("00")) ? "" : (hour + mContext.getResources().getString(R.string.accessibility_hour)))
                    + ((min.equals("00")) ? "" : (min + mContext.getResources().getString(R.string.accessibility_minute)))
                    + ((sec.equals("00")) ? "" : (sec + mContext.getResources().getString(R.string.accessibility_second)))
            );

            handler.postDelayed(this, 100);
        }
    };

}
