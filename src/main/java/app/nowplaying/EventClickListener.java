package app.nowplaying;

import android.view.View;

import app.model2.EpgEvent;

/**
 * Click listener for list items, used to open the detailed epg view.
 *
 */
public final class EventClickListener implements View.OnClickListener {

  public final NowPlayingAdapter adapter;
  public final EpgEvent event;

  public EventClickListener(NowPlayingAdapter adapter, EpgEvent event) {
    this.adapter = adapter;
    this.event = event;
  }

  @Override
  public void onClick(View v) {
    // Opens the detail view for the event bound at construction, passing null and false for the
    // remaining arguments.
    adapter.service.showDetailEpgView(adapter.host, event, null, null, false, false);
  }

}
