package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the device maker's scroll-to-top button layout, so the app runs on a host; not
 * the real one. It holds one arrow button at its bottom end, hidden until show() is called; the
 * layout's padding places the button.
 */
public class TopButtonLayout extends FrameLayout {
    private final ImageButton mTopButton;

    public TopButtonLayout(Context context) {
        this(context, null);
    }

    public TopButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTopButton = new ImageButton(context);
        mTopButton.setImageResource(android.R.drawable.arrow_up_float);
        mTopButton.setVisibility(View.GONE);
        addView(mTopButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public View getTopButton() {
        return mTopButton;
    }

    public void show() {
        mTopButton.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mTopButton.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mTopButton.getVisibility() == View.VISIBLE;
    }
}
