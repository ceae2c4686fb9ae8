/*
 * Switches the player into teletext mode. It locks the screen to landscape, hides overlays and, if
 * teletext is not already shown, resets the cached pages when the channel changed. It then starts
 * teletext, launches a TeletextExtractor thread and pauses playback. Page state lives in static
 * TeletextState fields shared with the extractor.
 */
package app.player;

import android.view.View;

import app.teletext.TeletextExtractor;
import app.teletext.TeletextState;

import de.zenrotec.dreamepg.VideoActivity;

public final class ReloadClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;

   public ReloadClickListener(VideoActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // 2 is Configuration.ORIENTATION_LANDSCAPE. Otherwise the screen is requested as landscape
      // (0), then locked (14) in that orientation.
      if(activity.getResources().getConfiguration().orientation != 2) {
         activity.setRequestedOrientation(0);
         activity.setRequestedOrientation(14);
      }

      activity.hideOverlays(false);
      if(!activity.teletextVisible) {
         String channelName = activity.getCurrentServiceRef();
         // Cached and pending pages belong to the channel recorded in lastLine. They are dropped
         // when that channel is missing or differs from the current service reference.
         if(TeletextState.lastLine == null || !TeletextState.lastLine.equals(channelName)) {
            TeletextState.pages.clear();
            TeletextState.pendingPages.clear();
         }

         activity.startTeletext();
         // The reference is read again after startTeletext, and that value is the one stored in
         // lastLine.
         channelName = activity.getCurrentServiceRef();
         if(TeletextState.lastLine == null || !TeletextState.lastLine.equals(channelName)) {
            TeletextState.pages.clear();
            TeletextState.pendingPages.clear();
         }

         TeletextState.lastLine = channelName;
         // Earlier teletext threads are cancelled before a new extractor thread starts on the
         // shared TeletextState.
         TeletextState.cancelThreads(activity);
         new Thread(new TeletextExtractor(activity)).start();
         // Playback is paused once teletext extraction is under way.
         activity.player.setPaused(true);
      }
   }
}
