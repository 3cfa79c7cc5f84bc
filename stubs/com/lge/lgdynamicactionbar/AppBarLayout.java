package com.lge.lgdynamicactionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device maker's collapsing app bar, so the app runs on a host; not the real
 * one. It is a vertical bar of fixed height that never collapses, so its scroll range and offset
 * are 0; listeners hear that offset once, after the first layout. Title and subtitle are shown in
 * text views it adds below its own children.
 */
public class AppBarLayout extends LinearLayout {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout layout, int offset);

        void onTitlePaddingChanged(AppBarLayout layout, int leftPadding, int rightPadding);
    }

    private final List<OnOffsetChangedListener> mListeners = new ArrayList<OnOffsetChangedListener>();
    private boolean mOffsetReported;
    private TextView mTitle;
    private TextView mSubTitle;

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public int getTotalScrollRange() {
        return 0;
    }

    /** The bar has one height, expanded or not. */
    public void setExpanded(boolean expanded) {
    }

    public void setAppBarTitle(CharSequence title) {
        if (mTitle == null) {
            mTitle = addTextView(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        }
        mTitle.setText(title);
    }

    public void setAppBarSubTitle(CharSequence subTitle) {
        if (mSubTitle == null) {
            mSubTitle = addTextView(android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle);
        }
        mSubTitle.setText(subTitle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mOffsetReported) {
            mOffsetReported = true;
            for (OnOffsetChangedListener listener : new ArrayList<OnOffsetChangedListener>(mListeners)) {
                listener.onOffsetChanged(this, 0);
            }
        }
    }

    private TextView addTextView(int textAppearance) {
        TextView view = new TextView(getContext());
        view.setTextAppearance(textAppearance);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
