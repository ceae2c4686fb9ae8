/*
 * Builds and shows the track-selection popup anchored to a button. It adds one submenu for audio
 * tracks and one for subtitles. Each submenu holds an exclusive group of tracks and, except when
 * isLiveStream2 is set, a "channel default" checkbox. Menu item ids are positions in the player's
 * track lists, and the Integer arrays passed to TrackMenuItemClickListener map each position back
 * to a track index. The audioChecked and subtitleChecked single-slot arrays are seeded here,
 * flipped by the default-entry expand listeners and read by TrackMenuDismissListener, which saves
 * the defaults when the menu closes.
 */
package app.player;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import de.zenrotec.dreamepg.premium.R;

import java.util.Iterator;

public final class TrackMenuClickListener implements View.OnClickListener {
   public final VideoPlayerBase activity;
   public final ImageButton button;
   /**
    * One-element arrays so the expand listeners and the dismiss listener can share and change the
    * same flag.
    */
   public final boolean[] audioChecked;
   public final boolean[] subtitleChecked;

   public TrackMenuClickListener(VideoPlayerBase activity, ImageButton button, boolean[] audioChecked, boolean[] subtitleChecked) {
      this.activity = activity;
      this.button = button;
      this.audioChecked = audioChecked;
      this.subtitleChecked = subtitleChecked;
   }

   @Override
   public final void onClick(View view) {
      // Restarts the wait task first, so the controls stay up while the menu is open.
      activity.restartWaitTask();
      PopupMenu menu = new PopupMenu(this.activity.getApplicationContext(), this.button);
      int audioCount = activity.player.getAudioTracks().size();
      Integer[] ids;
      // With no audio tracks ids stays null, and TrackMenuItemClickListener then ignores audio
      // clicks.
      if(audioCount > 0) {
         ids = new Integer[audioCount];
         String[] audioTracks = new String[audioCount];
         if(audioCount > 0) {
            // The title shows one less than the track count. For example, three tracks read "(2)".
            Menu subMenu = menu.getMenu().addSubMenu(0, 0, 0, this.activity.getString(R.string.menu_audiotracks) + " (" + (audioCount - 1) + ")");
            int checkedIndex;
            if(activity.player.getAudioTracks() != null) {
               Iterator iterator = activity.player.getAudioTracks().iterator();
               int index = 0;
               checkedIndex = 0;

               while(iterator.hasNext()) {
                  IndexedLabel data = (IndexedLabel)iterator.next();
                  // ids[position] holds the track index, so a clicked item's id (its position) can
                  // be turned back into a track.
                  ids[index] = data.index;
                  audioTracks[index] = data.label;
                  MenuItem item = subMenu.add(1, index, index, activity.player.localizeAudioTrack(data.label, activity.player.audioTrackHint) + "   ");
                  // The item whose index equals getSelectedSubtitle() is checked, and its position
                  // is remembered. If nothing matches, checkedIndex stays 0.
                  if(data.index == activity.player.getSelectedSubtitle().intValue()) {
                     item.setChecked(true);
                     checkedIndex = index;
                  }

                  ++index;
               }
            } else {
               checkedIndex = 0;
            }

            // Group 1 is exclusive, so the audio entries behave as radio buttons.
            subMenu.setGroupCheckable(1, true, true);
            if(!activity.isLiveStream2) {
               // The default entry gets group 2 and id audioCount. It is listed after the tracks
               // and cannot collide with any track position.
               MenuItem defaultItem = subMenu.add(2, audioCount, audioCount, activity.getString(R.string.channel_default));
               // 8 is SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW. Together with the empty action view, a
               // tap raises an expand request, which AudioDefaultExpandListener turns into a
               // toggle.
               defaultItem.setShowAsAction(8);
               defaultItem.setActionView(new View(activity.getApplicationContext()));
               defaultItem.setOnActionExpandListener(new AudioDefaultExpandListener(this));
               // Group 2 is checkable but not exclusive, so the default entry is a checkbox.
               subMenu.setGroupCheckable(2, true, false);
               // Checked only when the channel has a stored audio track whose saved position
               // equals the position of the current track. For example, a setting of 1 with the
               // current track at position 1 gives a checked entry.
               defaultItem.setChecked(activity.hasChannelAudioTrack() && activity.getAudioTrackSetting() == checkedIndex);
               // Seeds the shared flag, so closing the menu without touching the entry saves the
               // same state again.
               audioChecked[0] = defaultItem.isChecked();
            }
         }
      } else {
         ids = null;
      }

      int subtitleCount = activity.player.getSubtitleTracks().size();
      Integer[] ids2;
      if(subtitleCount > 0) {
         // ids2 is filled the same way as ids but for subtitles, and stays null when there are
         // none.
         ids2 = new Integer[subtitleCount];
         String[] subTracks = new String[subtitleCount];
         if(subtitleCount > 0) {
            // Group and id 3 keep this submenu apart from the audio groups 0 to 2. The count shown
            // is again one less than the number of tracks.
            Menu subMenu = menu.getMenu().addSubMenu(3, 3, 3, this.activity.getString(R.string.menu_subtitles) + " (" + (subtitleCount - 1) + ")");
            boolean found;
            int checkedIndex;
            if(activity.player.getSubtitleTracks() != null) {
               Iterator iterator = activity.player.getSubtitleTracks().iterator();
               checkedIndex = 0;
               found = false;
               int index = 0;

               while(iterator.hasNext()) {
                  IndexedLabel data = (IndexedLabel)iterator.next();
                  ids2[index] = data.index;
                  subTracks[index] = data.label;
                  MenuItem item = subMenu.add(4, index, index, activity.player.localizeSubtitle(data.label) + "   ");
                  // Marks the entry whose index equals getSubtitleTrack() and records its position
                  // and that a match was found.
                  if(data.index == activity.player.getSubtitleTrack()) {
                     item.setChecked(true);
                     checkedIndex = index;
                     found = true;
                  }

                  ++index;
               }
            } else {
               checkedIndex = 0;
               found = false;
            }

            // Nothing matched the current subtitle: check the first entry
            if(!found && subMenu.size() > 0) {
               subMenu.getItem(0).setChecked(true);
            }

            // Group 4 holds the subtitle entries as exclusive radio items.
            subMenu.setGroupCheckable(4, true, true);
            if(!activity.isLiveStream2) {
               // The subtitle default entry uses group 5 and id subtitleCount, after the last
               // subtitle position.
               MenuItem defaultItem = subMenu.add(5, subtitleCount, subtitleCount, activity.getString(R.string.channel_default));
               defaultItem.setShowAsAction(8);
               defaultItem.setActionView(new View(activity.getApplicationContext()));
               defaultItem.setOnActionExpandListener(new SubtitleDefaultExpandListener(this));
               subMenu.setGroupCheckable(5, true, false);
               // Checked only when the channel has a stored subtitle whose saved position equals
               // the checked entry's position.
               defaultItem.setChecked(activity.hasChannelSubtitle() && checkedIndex == activity.getSubtitleTrackSetting());
               // Starts the subtitle flag from the entry's initial state.
               subtitleChecked[0] = defaultItem.isChecked();
            }
         }
      } else {
         ids2 = null;
      }

      // The dismiss listener runs on every close, so the default settings are written whenever the
      // menu goes away.
      menu.setOnDismissListener(new TrackMenuDismissListener(this));
      // Both position-to-index arrays go to the click handler. Either one may be null.
      menu.setOnMenuItemClickListener(new TrackMenuItemClickListener(this, ids, menu, ids2));

      try {
         // Any exception from show() is swallowed, and the menu just does not appear.
         menu.show();
      } catch (Exception ignored) {
      }
   }
}
