/*
 * Copies an animation's running state into the indicator's u field, which is false while the
 * animation runs and true once it ends.
 */
package app.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.heinrichreimersoftware.materialintro.view.InkPageIndicator;

/**
 * Listener used to set a flag when animation started or ended.
 *
 */
public final class IndicatorAnimationListener extends AnimatorListenerAdapter {
  public final InkPageIndicator indicator;

  public IndicatorAnimationListener(InkPageIndicator indicator) {
    this.indicator = indicator;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // The same listener can be reused, because each start and end overwrites the flag.
    indicator.u = true;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    indicator.u = false;
  }
}
