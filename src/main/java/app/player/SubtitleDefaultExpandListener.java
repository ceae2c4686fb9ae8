/*
 * Turns the popup's subtitle "channel default" entry into a toggle. Each tap flips its check mark
 * and stores the state in the subtitle flag shared with the dismiss handler.
 */
package app.player;

import android.view.MenuItem;

public final class SubtitleDefaultExpandListener implements MenuItem.OnActionExpandListener {
   public final TrackMenuClickListener menuListener;

   public SubtitleDefaultExpandListener(TrackMenuClickListener listener) {
      menuListener = listener;
   }

   @Override
   public final boolean onMenuItemActionExpand(MenuItem item) {
      item.setChecked(!item.isChecked());
      // TrackMenuDismissListener reads this flag when the menu closes and saves or clears the
      // channel's subtitle.
      menuListener.subtitleChecked[0] = item.isChecked();
      // Returning false suppresses the expansion, leaving only the toggle.
      return false;
   }

   @Override
   public final boolean onMenuItemActionCollapse(MenuItem item) {
      return false;
   }
}
