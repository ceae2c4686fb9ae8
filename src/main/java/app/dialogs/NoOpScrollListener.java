/*
 * Scroll listener whose two callbacks do nothing; AutotimerPreviewDialog installs it on its
 * preview list.
 */
package app.dialogs;

import android.widget.AbsListView;

public final class NoOpScrollListener implements AbsListView.OnScrollListener {
    @Override
    public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i) {
    }
}
