/*
 * Short forward skip. A cast session gets SKIP_FWD_SHORT. Otherwise the local player seeks ahead,
 * and the seek times and wait task are refreshed.
 */
package app.player;

import android.view.View;

import de.zenrotec.dreamepg.VideoActivity;

public final class SkipForwardShortClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   public SkipForwardShortClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      if(CastManager.getInstance(activity, null).hasSession()) {
         activity.sendTvAction("SKIP_FWD_SHORT", null);
      } else {
         // Seeks by the positive short skip length.
         activity.seekTo(activity.getShortSkipSeconds());
         activity.updateSeekTimes();
         activity.restartWaitTask();
      }
   }
}
