package app.dialogs;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

/**
 * Toggles the bottom sheet: expanded goes to collapsed, every other state, hidden or dragging
 * included, to expanded.
 */
public final class BottomSheetToggleTask implements Runnable {
    public final ViewPagerBottomSheetBehavior behavior;

    public BottomSheetToggleTask(ViewPagerBottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final void run() {
        // click on the handle: collapsed (4) <-> expanded (3)
        if (this.behavior.getState() == ViewPagerBottomSheetBehavior.STATE_EXPANDED) {
            this.behavior.setState(ViewPagerBottomSheetBehavior.STATE_COLLAPSED);
        } else {
            this.behavior.setState(ViewPagerBottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
