/*
 * Long backward skip. While a cast session exists it sends SKIP_PREV_LONG to the TV. Otherwise it
 * seeks locally, refreshes the seek time display and restarts the wait task.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class SkipBackLongClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   public SkipBackLongClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      if(CastManager.getInstance(activity, null).hasSession()) {
         activity.sendTvAction("SKIP_PREV_LONG", null);
      } else {
         // The long skip length is negated to move backwards. For example, 60 seconds becomes -60.
         activity.seekTo(activity.getLongSkipSeconds() * -1);
         activity.updateSeekTimes();
         activity.restartWaitTask();
      }
   }
}
