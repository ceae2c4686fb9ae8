/*
 * When an animation ends, calls the indicator's c() and then sets its B field to false, in that
 * order, on the indicator passed at construction.
 */
package app.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.heinrichreimersoftware.materialintro.view.InkPageIndicator;

/**
 * Listener used to reset indicator.
 *
 */
public final class HideIndicatorListener extends AnimatorListenerAdapter {

    public final InkPageIndicator indicator;

    public HideIndicatorListener(InkPageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        indicator.c();
        indicator.B = false;
    }
}
