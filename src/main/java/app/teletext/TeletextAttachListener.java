package app.teletext;

import android.view.View;

import app.player.PlayerListener;

import java.util.Timer;

public final class TeletextAttachListener implements View.OnAttachStateChangeListener {

  public final TeletextView owner;
  public final PlayerListener logger;

  public TeletextAttachListener(TeletextView owner, PlayerListener logger) {
    this.owner = owner;
    this.logger = logger;
  }

  @Override
  public void onViewAttachedToWindow(View view) {
    this.logger.onLog("Teletext: View Attached");
    // Refresh restarts on every attach.
    this.owner.startRefresh();
  }

  @Override
  public void onViewDetachedFromWindow(View view) {
    this.logger.onLog("Teletext: View Detached");
    // Only the timer is stopped on detach. It is null-checked because refresh may never have
    // started.
    Timer refreshTimer = this.owner.mRefreshTimer;
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
  }
}
