/*
 * Click handler that makes the player activity play its next item.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class SecondaryToggleClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   /**
    * The VideoActivity argument is stored as VideoPlayerBase.
    */
   public SecondaryToggleClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      this.activity.playNextItem();
   }
}
