/*
 * Click handler that makes the player activity play its previous item.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class OverlayToggleClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   /**
    * Takes a VideoActivity and stores it as VideoPlayerBase, so VideoActivity must be a subclass
    * of it.
    */
   public OverlayToggleClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      this.activity.playPreviousItem();
   }
}
