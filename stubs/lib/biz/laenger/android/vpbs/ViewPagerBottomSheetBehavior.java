// Stand-in for ViewPagerBottomSheet's ViewPagerBottomSheetBehavior (biz.laenger.android.vpbs, not served here): Material's BottomSheetBehavior that scrolls with the pager's current page.
package biz.laenger.android.vpbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Material's {@link BottomSheetBehavior} (it collapses, expands and drags the sheet), except that the nested
 * scrolling child it follows is looked for in the current page of a ViewPager in the sheet, not in its first page.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private static Field nestedScrollingChildField;

    private WeakReference<V> sheetRef;

    public ViewPagerBottomSheetBehavior() {
        super();
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams))
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior))
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }

    /** The same as {@link #from(View)}; the callers' code still uses the library's shrunk name for it. */
    public static <V extends View> ViewPagerBottomSheetBehavior<V> a(V view) {
        return from(view);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        sheetRef = new WeakReference<>(child);
        invalidateScrollingChild();
        return handled;
    }

    /** Looks again for the scrolling child, in the page the pager shows now, and hands it to Material's behaviour. */
    public void invalidateScrollingChild() {
        V sheet = sheetRef != null ? sheetRef.get() : null;
        if (sheet == null)
            return;
        View scrollingChild = findScrollingChild(sheet);
        try {
            if (nestedScrollingChildField == null) {
                nestedScrollingChildField = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                nestedScrollingChildField.setAccessible(true);
            }
            nestedScrollingChildField.set(this, new WeakReference<View>(scrollingChild));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Material's own choice (the first scrolling child) stays in force
        }
    }

    private static View findScrollingChild(View view) {
        if (ViewCompat.isNestedScrollingEnabled(view))
            return view;
        if (view instanceof ViewPager) {
            View current = currentPage((ViewPager) view);
            return current != null ? findScrollingChild(current) : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollingChild(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The page view whose position is nearest to where the pager's current item lies. */
    private static View currentPage(ViewPager pager) {
        int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        int targetCenter = pager.getPaddingLeft() + pager.getCurrentItem() * (clientWidth + pager.getPageMargin())
                + clientWidth / 2;
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) lp).isDecor)
                continue;
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - targetCenter);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }
}
