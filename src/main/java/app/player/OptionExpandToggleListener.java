/*
 * Flips a menu item's check mark on each expand request and writes the resulting state into slot 0
 * of a caller-supplied array.
 */
package app.player;

import android.view.MenuItem;

public final class OptionExpandToggleListener implements MenuItem.OnActionExpandListener {

   public final boolean[] checked;

   public OptionExpandToggleListener(boolean[] checked) {
      this.checked = checked;
   }

   @Override
   public final boolean onMenuItemActionExpand(MenuItem item) {
      item.setChecked(!item.isChecked());
      checked[0] = item.isChecked();
      // False suppresses the expansion, so the tap only toggles.
      return false;
   }

   @Override
   public final boolean onMenuItemActionCollapse(MenuItem item) {
      return false;
   }
}
