package app.nowplaying;

import android.widget.AbsListView;

/**
 * Empty scroll listener, implements listeners and does (obviously) nothing.
 *
 */
public final class EmptyScrollListener implements AbsListView.OnScrollListener {

  /**
   * Both callbacks ignore scroll state and position entirely.
   */
  @Override
  public void onScrollStateChanged(AbsListView absListView, int i) {
  }

  @Override
  public void onScroll(AbsListView absListView, int i, int i2, int i3) {
  }
}
