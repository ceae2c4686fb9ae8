/*
 * Clearing action for the player chrome: one click hides details, overlays and button bars, then
 * removes the click handler from the stored label view.
 */
package app.player;

import android.view.View;
import android.widget.TextView;

public final class HideOverlayClickListener implements View.OnClickListener {

   public final VideoPlayerBase activity;

   public final TextView view;

   public HideOverlayClickListener(VideoPlayerBase activity, TextView view) {
      this.activity = activity;
      this.view = view;
   }

   @Override
   public final void onClick(View v) {
      activity.hideDetails();
      activity.hideOverlays(false);
      activity.hideButtonBars();
      // Clears the listener on the stored view, which need not be the clicked view. That view
      // ignores clicks until a handler is set again.
      view.setOnClickListener(null);
   }
}
