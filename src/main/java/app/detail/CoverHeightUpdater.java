/*
 * Runnable that applies a precomputed pixel height to the owning fragment's cover image.
 */
package app.detail;

public final class CoverHeightUpdater implements Runnable {
    public final EventDetailFragment owner;
    public final int height;

    public CoverHeightUpdater(EventDetailFragment fragment, int height) {
        this.owner = fragment;
        this.height = height;
    }

    @Override
    public final void run() {
        this.owner.coverView.getLayoutParams().height = this.height;
        // Editing the layout params alone does not re-measure the view, so a relayout is
        // requested.
        this.owner.coverView.requestLayout();
    }
}
