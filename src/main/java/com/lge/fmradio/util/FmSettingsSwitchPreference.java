/*
 * Switch preference whose whole row, not its switch, takes clicks and screen-reader focus.
 * onCreateView records the context and the title. onBindView uses them to build a spoken
 * description for the row from the title and the on/off state. onClick flips the checked state
 * once the change listener agrees, then announces the new state. onBindView depends on
 * onCreateView having run first, since that is where mContext is set.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.res.Resources;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Switch;

import com.lge.fmradio.R;

public class FmSettingsSwitchPreference extends SwitchPreference {

    private Context mContext = null;
    private Resources mResources = null;
    /**
     * Row view from the latest onCreateView or onBindView; onClick sends its accessibility action
     * and announcement to this view.
     */
    private View mView = null;

    private String currentValue = null;
    private String contentDescription = null;

    public FmSettingsSwitchPreference(Context context) {
        super(context, null);
    }

    public FmSettingsSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FmSettingsSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mContext = getContext();
        mView = super.onCreateView(parent);
        // The title is captured here, so later title changes reach the spoken description only
        // when onCreateView runs again.
        currentValue = (String) this.getTitle();
        return mView;
    }

    @Override
    protected void onBindView(View view) {
        mResources = mContext.getResources();
        mView = view;

        // The switch is made non-focusable, non-clickable and hidden from accessibility, so taps
        // and screen-reader focus land on the row and its description below.
        Switch switchWidget = (Switch)mView.findViewById(android.R.id.switch_widget);
        if(switchWidget != null) {
            switchWidget.setFocusable(false);
            switchWidget.setClickable(false);
            switchWidget.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // The description reads title, state, role; e.g. a checked title "Record" gives "Record, "
        // + the talkback_on text + ", " + the talkback_switch text.
        if (isChecked()) {
            contentDescription = (currentValue + ", "
                    + mResources.getString(R.string.talkback_on) + ", " + mResources
                    .getString(R.string.talkback_switch));
        } else {
            contentDescription = (currentValue + ", " + mResources
                    .getString(R.string.talkback_off) + ", " + mResources
                    .getString(R.string.talkback_switch));
        }

        mView.setContentDescription(contentDescription);
        super.onBindView(mView);
    }

    @Override
    protected void onClick() {
        // The listener gets the value the switch would take; if it returns false the state stays
        // as it is and nothing is announced.
        if (!callChangeListener(!isChecked())) {
            return;
        }
        if (isChecked()) {
            setChecked(false);
            sendAccessibilityEventForSwitch(mContext, mView, false);
        } else {
            setChecked(true);
            sendAccessibilityEventForSwitch(mContext, mView, true);
        }
    }
    public static void sendAccessibilityEventForSwitch(Context context, View view, boolean checked) {
        AccessibilityManager am = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Nothing is sent while accessibility is off; otherwise the view gets action 65536 and the
        // on or off string is spoken.
        if (am.isEnabled() == true) {
            view.performAccessibilityAction(65536, null);
            view.announceForAccessibility(checked ? context
                    .getString(R.string.talkback_on) : context
                    .getString(R.string.talkback_off));
        }
    }
}
