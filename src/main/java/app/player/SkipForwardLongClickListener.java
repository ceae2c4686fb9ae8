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
         activity.sendKeyCommand("SKIP_FWD_LONG", null);
      } else {
         activity.seekTo(activity.getAspectMode());
         activity.updateSeekTimes();
         activity.restartWaitTask();
      }
   }
}
