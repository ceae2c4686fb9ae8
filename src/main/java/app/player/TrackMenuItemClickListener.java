/*
 * Applies a track chosen in the track popup and logs the result. An item's id is its position in
 * the player's track list, so the audio or subtitle index array built by TrackMenuClickListener
 * turns it into the track index to select.
 */
package app.player;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class TrackMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
   public final PopupMenu menu;
   public final TrackMenuClickListener menuListener;
   public final Integer[] audioIds;
   public final Integer[] subtitleIds;

   public TrackMenuItemClickListener(TrackMenuClickListener listener, Integer[] audioIds, PopupMenu menu, Integer[] subtitleIds) {
      this.menuListener = listener;
      this.audioIds = audioIds;
      this.menu = menu;
      this.subtitleIds = subtitleIds;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      // Only group 1 (audio) and group 4 (subtitles) are handled. The default checkboxes in groups
      // 2 and 5 have ids past the ends of the arrays and never reach the lookups.
      if(item.getGroupId() == 1 && this.audioIds != null) {
         // The item id is used as an index into audioIds. For example, the second entry has id 1
         // and selects the track index stored in audioIds[1].
         boolean result = menuListener.activity.player.selectTrack(audioIds[item.getItemId()]);
         menuListener.activity.onLog("Setting audio track: " + menuListener.activity.player.getSelectedSubtitle() + " Result: " + result);
         // Closes the popup after a choice, which also runs TrackMenuDismissListener.
         menu.dismiss();
      } else if(item.getGroupId() == 4 && this.subtitleIds != null) {
         // Subtitle positions map through subtitleIds in the same way.
         boolean result = menuListener.activity.player.setSubtitleTrack(subtitleIds[item.getItemId()]);
         menuListener.activity.onLog("Setting subtitle: " + menuListener.activity.player.getAudioTrackId() + " Result: " + result);
         menu.dismiss();
      }

      // Returns false for every item, leaving it to the menu's default handling.
      return false;
   }
}
