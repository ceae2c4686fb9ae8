package app.util;

import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Helpers for the pagers of the detail sheets. */
public final class PagerUtils {

    private PagerUtils() {
    }

    /**
     * The pager no longer turns pages by swiping (the horizontal drags it takes over are consumed); its pages change
     * through the title strip only. The lists in the pages still scroll.
     */
    public static void disableSwipe(ViewPager viewPager) {
        // This replaces any touch listener set on the pager before.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes each touch given to this listener, so the pager's own
                // touch handling never sees it.
                return true;
            }
        });
    }
}
