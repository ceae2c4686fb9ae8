/*
 * Forwards each newly selected page to the detail fragment's static pager adapter, which must be
 * set before any page change. Scroll callbacks are ignored.
 */
package app.detail;

import androidx.viewpager.widget.ViewPager;

public final class PageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        EventDetailFragment.pagerAdapter.selectPage(position, false);
    }
}
