/*
 * Scrolls a horizontal scroll view fully to its right end when run, which keeps the newest
 * breadcrumb visible.
 */
package app.model;

import android.view.View;
import android.widget.HorizontalScrollView;

public final class ScrollToEndRunnable implements Runnable {
  public final HorizontalScrollView scrollView;

  public ScrollToEndRunnable(HorizontalScrollView scrollView) {
    this.scrollView = scrollView;
  }

  @Override
  public void run() {
    scrollView.fullScroll(View.FOCUS_RIGHT);
  }
}
