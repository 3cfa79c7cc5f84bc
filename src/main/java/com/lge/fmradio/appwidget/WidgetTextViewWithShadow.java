/*
 * A TextView usable inside RemoteViews whose remotable methods set, soften or clear a text shadow
 * and change the typeface style, so widget code can restyle it remotely.
 */
package com.lge.fmradio.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.widget.RemoteViews;
import android.widget.TextView;

@RemoteViews.RemoteView
public class WidgetTextViewWithShadow extends TextView {
    public WidgetTextViewWithShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidgetTextViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetTextViewWithShadow(Context context) {
        super(context);
    }

    @RemotableViewMethod
    public final void setWidgetTextShadow(int color) {
        setShadowLayer(2.0f, 0.0f, 2.0f, color);
    }

    @RemotableViewMethod
    public final void clearWidgetTextShadow(int color) {
        getPaint().clearShadowLayer();
    }

    /**
     * A null typeface with a style makes TextView pick the default family in that style, for
     * example Typeface.BOLD.
     */
    @RemotableViewMethod
    public final void setTextStyle(int style) {
        setTypeface(null, style);
    }

    /**
     * Uses 0.5 for radius and vertical offset instead of the 2.0 used by setWidgetTextShadow.
     */
    @RemotableViewMethod
    public final void setWidgetTextShadowSwitchOff(int color) {
        setShadowLayer(0.5f, 0.0f, 0.5f, color);
    }

}
