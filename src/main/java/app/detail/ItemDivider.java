/*
 * Item decoration that draws the theme's list divider between the rows of a RecyclerView and
 * reserves room for it through item offsets. Orientation 1 places a horizontal line along each
 * child's bottom edge. Any other value places a vertical line along each child's right edge. Only
 * orientation 1 is set here.
 */
package app.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemDivider extends RecyclerView.ItemDecoration {
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    public Drawable divider;
    public int orientation;
    public final Rect bounds = new Rect();

    public ItemDivider(Context context) {
        TypedArray array = context.obtainStyledAttributes(ATTRS);
        // May be null when the theme defines no list divider; both overrides then add no space and
        // draw nothing.
        this.divider = array.getDrawable(0);
        array.recycle();
        this.orientation = 1;
    }

    @Override
    public final void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (this.divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (this.orientation == 1) {
            // For example, a divider 2 px high adds 2 px below every item.
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas, RecyclerView parent, @NonNull RecyclerView.State state) {
        int left;
        int w;
        int right;
        int childCount;
        if (parent.getLayoutManager() != null && this.divider != null) {
            if (this.orientation == 1) {
                canvas.save();
                // When the list clips to padding, dividers span only the padded area and are
                // clipped to it.
                if (parent.getClipToPadding()) {
                    left = parent.getPaddingLeft();
                    w = parent.getWidth() - parent.getPaddingRight();
                    canvas.clipRect(left, parent.getPaddingTop(), w, parent.getHeight() - parent.getPaddingBottom());
                } else {
                    left = 0;
                    w = parent.getWidth();
                }
                childCount = parent.getChildCount();
                // No divider is drawn below the last child.
                for (int i = 0; i < childCount - 1; i++) {
                    View child = parent.getChildAt(i);
                    parent.getDecoratedBoundsWithMargins(child, this.bounds);
                    // Adding the translation keeps the divider attached to a child that is being
                    // animated.
                    int bottom = Math.round(child.getTranslationY()) + this.bounds.bottom;
                    // The divider fills the bottom band of the child's decorated bounds; for
                    // example, bottom 120 with height 2 gives the band 118 to 120.
                    this.divider.setBounds(left, bottom - this.divider.getIntrinsicHeight(), w, bottom);
                    this.divider.draw(canvas);
                }
                canvas.restore();
                return;
            }
            // Horizontal case: left and w hold the top and bottom of each line here.
            canvas.save();
            if (parent.getClipToPadding()) {
                left = parent.getPaddingTop();
                w = parent.getHeight() - parent.getPaddingBottom();
                canvas.clipRect(parent.getPaddingLeft(), left, parent.getWidth() - parent.getPaddingRight(), w);
            } else {
                left = 0;
                w = parent.getHeight();
            }
            childCount = parent.getChildCount();
            // Unlike the vertical case, the last child also gets a divider.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, this.bounds);
                right = Math.round(child.getTranslationX()) + this.bounds.right;
                this.divider.setBounds(right - this.divider.getIntrinsicWidth(), left, right, w);
                this.divider.draw(canvas);
            }
            canvas.restore();
        }
    }
}
