/*
 * Short backward skip. A cast session gets SKIP_PREV_SHORT. Otherwise the local player seeks back,
 * and the time display and wait task are refreshed.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class SkipBackShortClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   public SkipBackShortClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      if(CastManager.getInstance(activity, null).hasSession()) {
         activity.sendTvAction("SKIP_PREV_SHORT", null);
      } else {
         // The short skip length is negated to move backwards. For example, 10 becomes -10.
         activity.seekTo(activity.getShortSkipSeconds() * -1);
         activity.updateSeekTimes();
         activity.restartWaitTask();
      }
   }
}
