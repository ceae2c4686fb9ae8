package app.nowplaying;

import android.view.View;

/**
 * Empty long click listener that does not consume the event.
 *
 */
public final class NoOpLongClickListener implements View.OnLongClickListener {

  @Override
  public boolean onLongClick(View v) {
    // False means the long click is not consumed by this listener.
    return false;
  }
}
