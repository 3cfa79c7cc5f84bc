/*
 * A TextView usable inside RemoteViews that applies a bundled number font when constructed and
 * exposes remotable methods to set, soften or clear a text shadow.
 */
package com.lge.fmradio.appwidget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lge.fmradio.util.TypefaceUtil;

/**
 * Can manipulate shadow layer of TextView.
 */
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
     * Called from every constructor, so the typeface is applied however the view is created.
     */
    public void init() {
        Typeface typeface = TypefaceUtil.get(getContext(), "fonts/LG_Smart_UI_NUMBER-Regular.ttf");
        setTypeface(typeface);
    }

    @RemotableViewMethod
    public final void setTextShadow(int color) {
        setShadowLayer(2.0f, 0.0f, 2.0f, color);
    }

    @RemotableViewMethod
    public final void clearTextShadow(int color) {
        getPaint().clearShadowLayer();
    }

    /**
     * Uses 0.5 for radius and vertical offset instead of the 2.0 used by setTextShadow.
     */
    @RemotableViewMethod
    public final void setTextShadowSwitchOff(int color) {
        setShadowLayer(0.5f, 0.0f, 0.5f, color);
    }
}
