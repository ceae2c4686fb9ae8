/*
 * Long-click listener that shows the view's content description as a tooltip through
 * TooltipHelper.
 */
package tooltip;

import android.view.View;

public final class ContentDescriptionTooltip implements
    View.OnLongClickListener {

  @Override public boolean onLongClick(View v) {
    return TooltipHelper.show(v, v.getContentDescription());
  }
}
