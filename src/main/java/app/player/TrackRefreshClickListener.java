/*
 * Click handler that hides the player's settings panel.
 */
package app.player;

import android.view.View;

public final class TrackRefreshClickListener implements View.OnClickListener {

   public final VideoPlayerBase activity;

   public TrackRefreshClickListener(VideoPlayerBase activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      activity.hideSettings();
   }
}
