/*
 * Saves or clears the per-channel default tracks when the track popup closes, based on the flags
 * the popup's default checkboxes left in TrackMenuClickListener.
 */
package app.player;

import android.widget.PopupMenu;

import java.util.Iterator;

public final class TrackMenuDismissListener implements PopupMenu.OnDismissListener {
   public final TrackMenuClickListener menuListener;

   public TrackMenuDismissListener(TrackMenuClickListener listener) {
      menuListener = listener;
   }

   @Override
   public final void onDismiss(PopupMenu popupMenu) {
      // When the audio default is checked, the saved value is the list position of the track whose
      // index equals getSelectedSubtitle(). This matches the position-based comparison
      // TrackMenuClickListener uses. For example, with track indices [-1, 2, 5] and a selected
      // value of 5, position 2 is stored.
      if(menuListener.audioChecked[0]) {
         VideoPlayerBase activity = menuListener.activity;
         int selected = activity.player.getSelectedSubtitle();
         Iterator iterator = activity.player.getAudioTracks().iterator();
         int index = 0;

         int default_value;
         while(true) {
            if(iterator.hasNext()) {
               IndexedLabel i = (IndexedLabel)iterator.next();
               if(i.index != selected) {
                  ++index;
                  continue;
               }

               default_value = index;
               break;
            }

            // Reached when no track matches, so -1 is stored.
            default_value = -1;
            break;
         }

         activity.setChannelAudioTrack(default_value);
      } else {
         // An unchecked default stores -1, which clears the channel's audio choice.
         menuListener.activity.setChannelAudioTrack(-1);
      }

      if(menuListener.subtitleChecked[0]) {
         VideoPlayerBase activity = menuListener.activity;
         // For subtitles the selected value comes from getAudioTrackId() and is matched against
         // the subtitle list.
         int selected = activity.player.getAudioTrackId();
         Iterator iterator = activity.player.getSubtitleTracks().iterator();
         int index = 0;

         // Stays -1 when no subtitle index matches.
         int default_value = -1;
         while(iterator.hasNext()) {
            IndexedLabel data = (IndexedLabel)iterator.next();
            if(data.index == selected) {
               default_value = index;
               break;
            }

            ++index;
         }

         activity.setChannelSubtitle(default_value);
      } else {
         // An unchecked subtitle default stores -1.
         menuListener.activity.setChannelSubtitle(-1);
      }
   }
}
