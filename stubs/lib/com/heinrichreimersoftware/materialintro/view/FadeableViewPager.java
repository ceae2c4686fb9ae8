// Stand-in for material-intro's FadeableViewPager (com.heinrichreimersoftware.materialintro, not served here): the intro's pager, whose swipes either way can be blocked.
package com.heinrichreimersoftware.materialintro.view;

import android.content.Context;
import android.util.AttributeSet;

import app.intro.SwipeControlViewPager;

/**
 * The setup wizard's slide pager. Swipe blocking (setSwipeLeftEnabled, setSwipeRightEnabled) is that of the app's
 * {@link SwipeControlViewPager}, the copy of the library's swipe-blockable pager kept in the tree.
 */
public class FadeableViewPager extends SwipeControlViewPager {

    public FadeableViewPager(Context context) {
        super(context, null);
    }

    public FadeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
