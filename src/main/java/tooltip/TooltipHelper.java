package tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class TooltipHelper {

  /**
   * Shows a toast tooltip near the given view: above it, or below it when there is not enough
   * room above. Nothing is shown for null or empty text.
   *
   * @param anchor the reference view for the tooltip
   * @param text the text to display in the tooltip
   * @return true if the tooltip was displayed
   */
  public static boolean show(View anchor, CharSequence text) {
    if (TextUtils.isEmpty(text)) {
      return false;
    }
    int[] screenPos = new int[2];
    Rect displayFrame = new Rect();
    anchor.getLocationOnScreen(screenPos);
    anchor.getWindowVisibleDisplayFrame(displayFrame);

    Context context = anchor.getContext();
    int width = anchor.getWidth();
    int height = anchor.getHeight();
    // The x offset is relative to the screen centre because gravity is CENTER_HORIZONTAL. For
    // example, a view centre of 300 on a 1080 px screen gives -240.
    int centerX = screenPos[0] + width / 2;
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    // 48dp in pixels, so 96 px at density 2. This is both the room needed above the view and the
    // upward shift.
    int offset = (int) (48 * context.getResources().getDisplayMetrics().density);

    Toast tooltip = Toast.makeText(context, text, Toast.LENGTH_SHORT);

    // The tooltip goes below when the view's top is within 48dp of the screen top.
    boolean showBelow = screenPos[1] < offset;
    if (showBelow) {
      // Show below
      // Offsets are after decorations (e.g. status bar) are factored in
      tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
          centerX - screenWidth / 2, screenPos[1] - displayFrame.top + height);
    } else {
      // Show above
      // Offsets are after decorations (e.g. status bar) are factored in
      tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
          centerX - screenWidth / 2, screenPos[1] - displayFrame.top - offset);
    }

    tooltip.show();
    return true;
  }
}
