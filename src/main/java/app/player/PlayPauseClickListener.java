/*
 * Play/pause button handler. While a cast session exists it sends PLAY or PAUSE to the TV.
 * Otherwise it toggles the local player and restarts the controls' wait task. In both cases the
 * icon switches to show the opposite action.
 */
package app.player;

import android.view.View;
import android.widget.ImageButton;

import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

public final class PlayPauseClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;
   public final ImageButton button;

   public PlayPauseClickListener(VideoActivity activity, ImageButton button) {
      this.activity = activity;
      this.button = button;
   }

   @Override
   public final void onClick(View view) {
      // getInstance with a null listener only looks up the shared manager and registers nothing.
      if(CastManager.getInstance(activity, null).hasSession()) {
         // The button tag records the last command sent to the TV. An initial null tag is not
         // "PAUSE", so the first tap sends PAUSE.
         if("PAUSE".equals(button.getTag())) {
            button.setTag("PLAY");
            activity.sendTvAction("PLAY", null);
            // After PLAY is sent the icon shows pause, which is the action the next tap will take.
            button.setImageDrawable(activity.getDrawableCompat(R.drawable.ic_pause));
         } else {
            button.setTag("PAUSE");
            activity.sendTvAction("PAUSE", null);
            button.setImageDrawable(activity.getDrawableCompat(R.drawable.ic_play_arrow));
         }
      } else if(activity.player != null) {
         if(activity.player.isPlaying()) {
            activity.player.pause();
            button.setImageDrawable(activity.getDrawableCompat(R.drawable.ic_play_arrow));
         } else {
            activity.player.play();
            button.setImageDrawable(activity.getDrawableCompat(R.drawable.ic_pause));
         }

         // Only the local branch restarts the wait task.
         activity.restartWaitTask();
      }

   }
}
