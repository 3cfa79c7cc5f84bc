/*
 * A volume popup for the FM radio, kept as one DialogFragment tagged with its class simple name,
 * that shows and sets the music stream volume and switches speakerphone output through FmAudio.
 * Static entry points look the tagged instance up in a FragmentManager and either add a new one
 * carrying the key action in its arguments, or step the volume on the live one. Inside, a Handler
 * built on the creating thread's Looper carries three messages: delayed volume sets from the seek
 * bar, an auto-dismiss timer rearmed on each interaction, and the clearing of the static
 * showPrevented flag. The static focus state lets hardware keys move between the seek bar and the
 * speaker checkbox, and each dismiss path in this class resets it to the seek bar. Between onStart
 * and onStop the dialog observes FmAudio so mute changes refresh the display.
 */
package com.lge.fmradio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.audio.AudioCommand;
import com.lge.fmradio.audio.FmAudio;

public class VolumeDialog extends DialogFragment {

    static private final String T = VolumeDialog.class.getSimpleName();

    /**
     * Focus (poll key button) state
     */
    public static final int NONE_FOCUSED = 100;

    public static final int SEEKBAR_FOCUSED = 101;

    public static final int SPEAKER_MODE_FOCUSED = 102;

    /**
     * Argument key for the key action; onCreateDialog reads it only on a fresh creation, not on
     * recreation from saved state.
     */
    private static final String VOLUME_ACTION = "volume_action";

    public static final int VOLUME_NONE = 0;

    public static final int VOLUME_UP = 1;

    public static final int VOLUME_DOWN = 2;

    /**
     * Time the dialog stays up after the last interaction before MSG_DISMISS_DIALOG closes it.
     */
    static final int DISMISS_DELAY = 3000; // 3 seconds

    /**
     * Each seek bar change is applied to the stream this many milliseconds later through
     * MSG_VOLUME_CHANGED.
     */
    static final int PLAY_SOUND_DELAY = 30;

    /**
     * How long after an outside touch createShow ignores requests that carry VOLUME_NONE.
     */
    static final int PREVENT_SHOW_DELAY = 3000; // 3 seconds

    private static final int MSG_VOLUME_CHANGED = 1;

    private static final int MSG_DISMISS_DIALOG = 2;

    private static final int MSG_PREVENT_SHOW_DIALOG = 3;

    /**
     * Static so the block outlives the dismissed instance; only VOLUME_NONE requests are refused
     * while it is true, and MSG_PREVENT_SHOW_DIALOG clears it.
     */
    private static boolean showPrevented = false;

    /**
     * Static so the focus survives between dialog instances; the code here only switches it
     * between SEEKBAR_FOCUSED and SPEAKER_MODE_FOCUSED.
     */
    private static int sFocusedView = SEEKBAR_FOCUSED;

    private ImageView mVolumeIcon;

    private SeekBar mVolumeLevel;

    private CheckBox mSpeakerCheckBox;

    private AudioManager mAudioManager;

    /**
     * Created in init only when the current thread has a Looper, which is why most callers test it
     * for null.
     */
    private Handler mHandler;

    /**
     * Example: with showPrevented true, a VOLUME_NONE call returns at once, while VOLUME_UP still
     * shows or steps the dialog. With no instance, the action rides in the arguments and
     * onCreateDialog applies it; with an instance, the step is applied directly and VOLUME_NONE
     * changes nothing.
     */
    public static void createShow(FragmentManager fragmentManager, int volumeAction) {

        Log.d(T, "VolumeDialog.isShow() : " + showPrevented);
        if (showPrevented && volumeAction == VOLUME_NONE) {
            return;
        }

        VolumeDialog mDialogFragment = (VolumeDialog) fragmentManager
                .findFragmentByTag(VolumeDialog.class.getSimpleName());
        if (mDialogFragment == null) {
            mDialogFragment = new VolumeDialog();
            Bundle args = new Bundle();
            args.putInt(VOLUME_ACTION, volumeAction);
            mDialogFragment.setArguments(args);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(mDialogFragment, VolumeDialog.class.getSimpleName());
            // Adding the fragment is enough for the DialogFragment to show its own dialog;
            // allowing state loss lets a key press after the activity saved its state still
            // commit.
            ft.commitAllowingStateLoss(); // do not use ft.show(dialog).
        } else {
            switch (volumeAction) {
                case VOLUME_DOWN:
                    mDialogFragment.setVolumeDown();
                    break;
                case VOLUME_UP:
                    mDialogFragment.setVolumeUp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only when the focus actually moved (up from checkbox to seek bar, down from
     * seek bar to checkbox), so the caller can handle the key otherwise; the dismiss timer is
     * rearmed whenever the dialog exists, even with no move. The checkbox's selected state, not
     * its checked state, marks the focus.
     */
    public static boolean focusMoveToUp(FragmentManager fragmentManager, Boolean toUp) {

        boolean isProcessed = false;
        VolumeDialog mDialogFragment = (VolumeDialog) fragmentManager
                .findFragmentByTag(VolumeDialog.class.getSimpleName());

        if (mDialogFragment != null) {
            mDialogFragment.dismissVolumeDialogDelayed();
            if (toUp) {
                if (sFocusedView == SPEAKER_MODE_FOCUSED) {
                    sFocusedView = SEEKBAR_FOCUSED;
                    mDialogFragment.mSpeakerCheckBox.setSelected(false);
                    isProcessed = true;
                }
            } else {
                if (sFocusedView == SEEKBAR_FOCUSED) {
                    sFocusedView = SPEAKER_MODE_FOCUSED;
                    mDialogFragment.mSpeakerCheckBox.setSelected(true);
                    isProcessed = true;
                }
            }
        }

        return isProcessed;
    }

    public static boolean isSpeakerCheckboxFocused() {
        return sFocusedView == SPEAKER_MODE_FOCUSED;
    }

    /**
     * Focus is reset before dismissing so the next dialog starts on the seek bar; does nothing
     * when no dialog is present.
     */
    public static void findDismiss(FragmentManager fragmentManager) {
        Log.d(T, "dismissAllowingStateLossByTag()");

        DialogFragment dialog = (DialogFragment) fragmentManager
                .findFragmentByTag(VolumeDialog.class.getSimpleName());
        if (dialog != null) {
            sFocusedView = SEEKBAR_FOCUSED;
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Reports only whether a fragment with the tag is in the manager, not whether its dialog is on
     * screen.
     */
    public static boolean isShow(FragmentManager fragmentManager) {
        Log.d(T, "VolumeDialog.isShow()");

        DialogFragment dialog = (DialogFragment) fragmentManager
                .findFragmentByTag(VolumeDialog.class.getSimpleName());
        return dialog != null;
    }

    /**
     * Acts only while the checkbox has key focus. The new value comes from the checkbox before it
     * flips: unchecked means setSpeakerphoneOn(true), then the box becomes checked.
     */
    public static boolean updateSpeakerMode(FragmentManager fragmentManager) {
        boolean isProcessed = false;
        VolumeDialog mDialogFragment = (VolumeDialog) fragmentManager
                .findFragmentByTag(VolumeDialog.class.getSimpleName());

        if (mDialogFragment != null && SPEAKER_MODE_FOCUSED == sFocusedView) {
            mDialogFragment.fmaudio.setSpeakerphoneOn(!mDialogFragment.mSpeakerCheckBox.isChecked());
            mDialogFragment.mSpeakerCheckBox.setChecked(!mDialogFragment.mSpeakerCheckBox.isChecked());
            isProcessed = true;
        }

        return isProcessed;
    }

    private FmAudio fmaudio;

    /**
     * Wraps AudioResultHandler; registered with FmAudio from onStart until onStop.
     */
    private Messenger fmaudioMessenger = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The application context must implement AudioInterface, or this cast throws.
        fmaudio = ((AudioInterface)getActivity().getApplicationContext()).getFmAudio();

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        fmaudioMessenger = new Messenger(new AudioResultHandler());

        // init runs first so mHandler exists before listeners and volume calls use it;
        // initVolumeWindows sets the content view that initVolumeProgress then searches.
        init();
        Dialog dialog = initVolumeDialog();
        initVolumeWindows(dialog);
        initVolumeProgress(dialog);
        // On recreation the original key action is not replayed, so a rotation shows the current
        // level instead of stepping the volume again.
        int volumeAction = savedInstanceState == null ? getArguments().getInt(VOLUME_ACTION) : VOLUME_NONE;

        switch (volumeAction) {
            case VOLUME_DOWN:
                setVolumeDown();
                break;
            case VOLUME_UP:
                setVolumeUp();
                break;
            default:
                updateVolumeLevel();
                break;
        }

        dismissVolumeDialogDelayed();

        return dialog;
    }

	public void onStart() {
		Log.d(T, "onStart()");

		super.onStart();
		// The observer is registered under the class simple name and removed by messenger in
		// onStop.
		fmaudio.addObserver(VolumeDialog.class.getSimpleName(), fmaudioMessenger);
	}

    public void onStop() {
		Log.d(T, "onStop()");

		super.onStop();

		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREVENT_SHOW_DIALOG), 500);
		
		// Stops mute notifications once the dialog is stopped.
		fmaudio.removeObserver(fmaudioMessenger);
	}

    private Dialog initVolumeDialog() {
        Dialog mVolumeDialog = new Dialog(getActivity(),
				com.lge.R.style.Theme_LGE_White_Translucent) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                /* Touch outside the dialog */
                if (isShowing() && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    sFocusedView = SEEKBAR_FOCUSED;
                    dismissAllowingStateLoss();
                    
                    /*
                     *  Keep the dialog from being shown again for a while.
                     */
                    showPrevented = true;
                    // Dropping the pending clear before reposting makes the block last 3 seconds
                    // from the latest outside touch.
                    mHandler.removeMessages(MSG_PREVENT_SHOW_DIALOG);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREVENT_SHOW_DIALOG), PREVENT_SHOW_DELAY);
                } else {
					return false;
                }

                return true;
            }
        };
		// Must come before the content view is set in initVolumeWindows, since window features
		// cannot be requested after that.
		mVolumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return mVolumeDialog;
    }

    @SuppressWarnings("deprecation")
    private void initVolumeWindows(Dialog mVolumeDialog) {

        Window window = mVolumeDialog.getWindow();

        Display display = ((WindowManager) mVolumeDialog.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        windowAttributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowAttributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Rect screen = new Rect();
        display.getRectSize(screen);

        // Bottom of the screen in landscape, centred in portrait.
        windowAttributes.gravity = Gravity.BOTTOM;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowAttributes.gravity = Gravity.CENTER;
        }

        windowAttributes.windowAnimations = R.style.WindowAnimation;

        window.setAttributes(windowAttributes);
        window.setContentView(R.layout.volume_dialog);

        // FLAG_NOT_FOCUSABLE leaves key events with the activity's window, FLAG_NOT_TOUCH_MODAL
        // passes outside touches to windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still reports
        // them as ACTION_OUTSIDE to onTouchEvent.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                );
    }

    private void initVolumeProgress(Dialog mVolumeDialog) {
        mVolumeIcon = (ImageView) mVolumeDialog.findViewById(R.id.volume_icon);
        mVolumeLevel = (SeekBar) mVolumeDialog.findViewById(R.id.volume_level);
        mSpeakerCheckBox = (CheckBox) mVolumeDialog.findViewById(R.id.speaker_mode_check_btn);

        // speaker mode
        mSpeakerCheckBox.setChecked(fmaudio.isSpeakerphoneOn());

        // The seek bar spans 0 to the stream maximum, so its progress is the stream index itself.
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolumeLevel.setMax(max);
        mVolumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic setProgress too, since fromUser is ignored; that queues a
                // set of the value just read.
                sendVolumeChangeMessage(progress);
            }
        });
        mVolumeLevel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Returning false lets the seek bar still handle the drag; MOVE clears the pending
                // dismissal and UP rearms it for 3 seconds.
                if (MotionEvent.ACTION_UP == action) {
                    dismissVolumeDialogDelayed();
                } else if (MotionEvent.ACTION_MOVE == action) {
                    if (mHandler != null) {
                        // dismiss volume dialog is canceled if volume level is changed by user
                        mHandler.removeMessages(MSG_DISMISS_DIALOG);
                    }
                }
                return false;
            }
        });
        mSpeakerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the click has already toggled the box, so this is the
                // new state.
                Boolean isSpeakerOn = ((CheckBox) v).isChecked();

                fmaudio.setSpeakerphoneOn(isSpeakerOn);
                dismissVolumeDialogDelayed();
            }
        });
    }

    private void setVolumeUp() {
        // ADJUST_RAISE moves one step; reading the level back afterwards keeps the seek bar and
        // icon right when the step is capped at the maximum.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI_WARNINGS | AudioManager.FLAG_VIBRATE);
        
        updateVolumeLevel();
    }

    private void setVolumeDown() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI_WARNINGS | AudioManager.FLAG_VIBRATE);

        updateVolumeLevel();
    }

    /**
     * Messages are handled on the thread that created the dialog.
     */
    private void init() {

        Looper looper = Looper.myLooper();
        if (looper != null) {
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_VOLUME_CHANGED:
                            onVolumeChanged(msg.arg1);
                            break;

                        case MSG_DISMISS_DIALOG:
                            // A dismissal message arriving after the dialog already closed does
                            // nothing.
                            if (getDialog() != null && getDialog().isShowing()) {
                                sFocusedView = SEEKBAR_FOCUSED;
                                dismissAllowingStateLoss();
                            }
                            break;

                        case MSG_PREVENT_SHOW_DIALOG:
                            showPrevented = false;
                            break;

                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Picks speaker or headset artwork from FmAudio's speakerphone state, muted at level 0; for
     * example speaker on with signal 0 gives ic_audio_media_mute.
     */
    protected void updateVolumeIcon(int signal) {

        if (fmaudio.isSpeakerphoneOn()) {
            mVolumeIcon.setImageResource(signal == 0 ? R.drawable.ic_audio_media_mute
                    : R.drawable.ic_audio_media);
        } else {
            mVolumeIcon.setImageResource(signal == 0 ? R.drawable.ic_audio_headset_mute
                    : R.drawable.ic_audio_headset);
        }
    }

    /**
     * Reads the stream level back 200 ms later through the same handler.
     */
    private void updateVolumeLevelByHandler() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVolumeLevel();
                }
            }, 200);
        }
    }

    /**
     * setProgress with a changed value triggers onProgressChanged, so a delayed set of this same
     * value follows.
     */
    private void updateVolumeLevel() {
        int value = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeLevel.setProgress(value);
        updateVolumeIcon(value);
    }

    private void onVolumeChanged(int volume) {
        updateVolumeIcon(volume);
        // The stream is written only in MODE_NORMAL; in other modes the slider and icon move but
        // the volume stays.
        if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    volume,
                    AudioManager.FLAG_SHOW_UI_WARNINGS | AudioManager.FLAG_VIBRATE);
        }
    }

    /**
     * Messages are not merged: a drag reporting 6, 7 and 8 queues three sets applied in that
     * order, each about 30 ms after its change.
     */
    protected void sendVolumeChangeMessage(int value) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_VOLUME_CHANGED;
            msg.arg1 = value;
            mHandler.sendMessageDelayed(msg, PLAY_SOUND_DELAY);
            dismissVolumeDialogDelayed();
        }
    }

    /**
     * Removing before sending keeps one pending dismissal, so each call pushes the deadline to 3
     * seconds from now.
     */
    void dismissVolumeDialogDelayed() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_DISMISS_DIALOG);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISMISS_DIALOG), DISMISS_DELAY);
        }
    }

	/**
	 * Built with no Looper argument, so it runs on the creating thread; it maps msg.what to an
	 * AudioCommand and refreshes the level only on MUTED or UNMUTED.
	 */
	class AudioResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			AudioCommand cmd = AudioCommand.getAudioCommand(msg.what);
			Log.d(T, "AudioResultHandler received " + cmd);

			switch (cmd) {
			case MUTED:
			case UNMUTED:
				updateVolumeLevel();
				break;

			default:
				break;
			}
		}
	}

}
