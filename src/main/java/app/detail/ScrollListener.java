/*
 * Scroll listener that shrinks the detail fragment's cover image as the content scrolls. The image
 * reaches zero height once the scroll passes half the sheet height.
 */
package app.detail;

import android.view.View;
import android.widget.ImageView;

import app.ContentFragment;

import de.zenrotec.dreamepg.premium.R;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final EventDetailFragment owner;

    public ScrollListener(EventDetailFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        EventDetailFragment detail = this.owner;
        // Shrinks the cover image in proportion to how far the view has scrolled.
        int progress = (v.getScrollY() * 100) / (detail.computeSheetHeight() / 2);
        if (detail.coverView.getVisibility() == View.VISIBLE) {
            detail.coverView = (ImageView) detail.rootView.findViewById(R.id.imageViewCover);
            int newHeight = (int) (((100 - progress) / 100.0d) * detail.coverHeight);
            // Scrolling past half the sheet height makes progress exceed 100 and the computed
            // height negative.
            if (newHeight < 0) {
                newHeight = 0;
            }
            ContentFragment.mainActivity.runOnUiThread(new CoverHeightUpdater(detail, newHeight));
        }
    }
}
