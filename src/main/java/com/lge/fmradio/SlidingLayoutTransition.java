/*
 * Layout transition that slides children in from one width to the side and out the same way,
 * through the xFraction property. Targets therefore need getXFraction and setXFraction, as
 * SlidingFrameLayout has. All four transition types share a decelerating curve, 150 ms for
 * appearing and 200 ms for disappearing, and no start delay. enableTransition switches all four
 * types on or off together.
 */
package com.lge.fmradio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class SlidingLayoutTransition extends LayoutTransition {
    private static final int APPEARING_DURATION = 150;
    private static final int DISAPPEARING_DURATION = 200;
    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    public SlidingLayoutTransition() {
        // Built with no target; LayoutTransition sets each animating child as the target of its
        // copy. The slide runs from -1 to 0 of the child's width.
        final ObjectAnimator appearingAnim = ObjectAnimator.ofFloat(null, "xFraction", -1f, 0f);
        // setXFraction moves the view through translationX, so the offset is cleared when the
        // slide ends; a child slid out would otherwise keep a shift of minus its width if shown
        // again.
        appearingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((View)((ObjectAnimator)animation).getTarget()).setTranslationX(0);
            }
        });
        setAnimator(APPEARING, appearingAnim);

        final ObjectAnimator disappearingAnim = ObjectAnimator
                .ofFloat(null, "xFraction", 0f, -1f);
        disappearingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((View)((ObjectAnimator)animation).getTarget()).setTranslationX(0);
            }
        });
        setAnimator(DISAPPEARING, disappearingAnim);

        // The shifting siblings use the same curve as the sliding child, so both motions ease out
        // together.
        setInterpolator(APPEARING, DECELERATE_INTERPOLATOR);
        setInterpolator(CHANGE_APPEARING, DECELERATE_INTERPOLATOR);
        setInterpolator(DISAPPEARING, DECELERATE_INTERPOLATOR);
        setInterpolator(CHANGE_DISAPPEARING, DECELERATE_INTERPOLATOR);

        setDuration(LayoutTransition.APPEARING, APPEARING_DURATION);
        setDuration(LayoutTransition.CHANGE_APPEARING, APPEARING_DURATION);
        setDuration(LayoutTransition.DISAPPEARING, DISAPPEARING_DURATION);
        setDuration(LayoutTransition.CHANGE_DISAPPEARING, DISAPPEARING_DURATION);

        // Set Start Delays
        setStartDelay(APPEARING, 0);
        // All delays are zero, so siblings shift while the child slides rather than one after the
        // other.
        setStartDelay(DISAPPEARING, 0);
        setStartDelay(CHANGE_APPEARING, 0);
        setStartDelay(CHANGE_DISAPPEARING, 0);
    }

    /**
     * Turns all four types on or off as a group, so no partial set of animations is left active.
     */
    public void enableTransition(boolean enable) {
        if (enable) {
            enableTransitionType(APPEARING);
            enableTransitionType(DISAPPEARING);
            enableTransitionType(CHANGE_APPEARING);
            enableTransitionType(CHANGE_DISAPPEARING);
        } else {
            disableTransitionType(APPEARING);
            disableTransitionType(DISAPPEARING);
            disableTransitionType(CHANGE_APPEARING);
            disableTransitionType(CHANGE_DISAPPEARING);
        }
    }
}
