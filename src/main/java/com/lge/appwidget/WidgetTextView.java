/*
 * A TextView usable inside RemoteViews layouts that applies a bundled number font when created.
 */
package com.lge.appwidget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lge.fmradio.util.TypefaceUtil;

@RemoteViews.RemoteView
public class WidgetTextView extends TextView {

	public WidgetTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WidgetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WidgetTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Called by every constructor; loads the typeface from the given asset path through
     * TypefaceUtil and applies it.
     */
    public void init() {
        Typeface tf = TypefaceUtil.get(getContext(), "fonts/LG_Number_Roboto-Light.ttf");
        setTypeface(tf);
    }
}
