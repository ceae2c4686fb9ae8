/*
 * Turns the popup's audio "channel default" entry into a toggle. Tapping the entry flips its check
 * mark and copies the new state into the audio flag that the track menu listener shares with its
 * dismiss handler.
 */
package app.player;

import android.view.MenuItem;

public final class AudioDefaultExpandListener implements MenuItem.OnActionExpandListener {
   public final TrackMenuClickListener menuListener;

   public AudioDefaultExpandListener(TrackMenuClickListener listener) {
      menuListener = listener;
   }

   @Override
   public final boolean onMenuItemActionExpand(MenuItem item) {
      item.setChecked(!item.isChecked());
      // Slot 0 of the shared array is read by TrackMenuDismissListener when the menu closes.
      menuListener.audioChecked[0] = item.isChecked();
      // Returning false suppresses the expansion, so the empty action view never opens and the tap
      // acts only as a toggle.
      return false;
   }

   @Override
   public final boolean onMenuItemActionCollapse(MenuItem item) {
      return false;
   }
}
