/*
 * Long-click listener that shows a tooltip with the string resource given at construction,
 * resolved through the view's context.
 */
package tooltip;

import android.view.View;

public final class StringResTooltip implements
    View.OnLongClickListener {

  public final int stringResId;

  public StringResTooltip(int stringResId) {
    this.stringResId = stringResId;
  }

  @Override public boolean onLongClick(View v) {
    return TooltipHelper.show(v, v.getContext().getString(stringResId));
  }
}
