// Stand-in for ViewPagerBottomSheet's BottomSheetUtils (biz.laenger.android.vpbs, not served here): ties a ViewPager to the bottom sheet it lies in.
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    /** When the pager shows another page, the sheet's behaviour follows the scrolling child of that page. */
    public static void setupViewPager(final ViewPager viewPager) {
        final View bottomSheet = findBottomSheetParent(viewPager);
        if (bottomSheet == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                final ViewPagerBottomSheetBehavior<View> behavior = ViewPagerBottomSheetBehavior.from(bottomSheet);
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        behavior.invalidateScrollingChild();
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    ViewPagerBottomSheetBehavior.from(bottomSheet).invalidateScrollingChild();
            }
        });
    }

    private static View findBottomSheetParent(View view) {
        View current = view;
        while (current != null) {
            ViewGroup.LayoutParams params = current.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof ViewPagerBottomSheetBehavior)
                return current;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
