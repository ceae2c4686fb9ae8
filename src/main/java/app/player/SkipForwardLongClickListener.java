/*
 * Long forward skip. A cast session gets SKIP_FWD_LONG. Otherwise the local player seeks ahead,
 * and the time display and wait task are refreshed.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class SkipForwardLongClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   public SkipForwardLongClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      if(CastManager.getInstance(activity, null).hasSession()) {
         activity.sendTvAction("SKIP_FWD_LONG", null);
      } else {
         // Seeks by the positive long skip length. The backward handlers pass the same value
         // negated.
         activity.seekTo(activity.getLongSkipSeconds());
         activity.updateSeekTimes();
         activity.restartWaitTask();
      }
   }
}
