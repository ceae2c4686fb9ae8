/*
 * Ignores every click, so the view's click does nothing.
 */
package app.nowplaying;

import android.view.View;

/**
 * Empty click listener.
 *
 */
public final class NoOpClickListener implements View.OnClickListener {

  @Override
  public void onClick(View v) {
  }
}
