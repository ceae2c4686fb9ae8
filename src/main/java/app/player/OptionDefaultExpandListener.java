/*
 * Menu toggle that flips an item's check mark on an expand request and records the new state in
 * slot 0 of a shared boolean array.
 */
package app.player;

import android.view.MenuItem;

public final class OptionDefaultExpandListener implements MenuItem.OnActionExpandListener {

   public final boolean[] checked;

   public OptionDefaultExpandListener(boolean[] checked) {
      this.checked = checked;
   }

   @Override
   public final boolean onMenuItemActionExpand(MenuItem item) {
      item.setChecked(!item.isChecked());
      checked[0] = item.isChecked();
      // False suppresses the expansion, so only the toggle takes effect.
      return false;
   }

   @Override
   public final boolean onMenuItemActionCollapse(MenuItem item) {
      return false;
   }
}
