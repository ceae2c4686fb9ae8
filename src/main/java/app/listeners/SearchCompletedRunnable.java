package app.listeners;

import app.detail.EventDetailFragment;

import java.beans.PropertyChangeEvent;

/**
 * Runs on the UI thread when the searches of the detail view's sheet (repeats, recordings, timers) are done: the sheet
 * gets its height and shows its tabs with the new counts. Kind 6 is the event detail view.
 */
public final class SearchCompletedRunnable implements Runnable {

    public final EventDetailFragment fragment;
    public final PropertyChangeEvent event;
    public final int kind;

    public SearchCompletedRunnable(EventDetailFragment fragment, PropertyChangeEvent event, int kind) {
        this.fragment = fragment;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The fragment's view may be gone by the time this runs; then there is no sheet to lay
        // out.
        if (this.fragment.rootView != null) {
            this.fragment.updateSheetLayout();
            if (this.fragment.pageIndicator != null) {
                // A redraw, so that the tab titles show the new counts.
                this.fragment.pageIndicator.invalidate();
            }
        }
    }
}
