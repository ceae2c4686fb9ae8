package app.timer;

import android.view.View;

import java.beans.PropertyChangeEvent;

import de.zenrotec.dreamepg.premium.R;

/**
 * Shows the timer sheet's tabs and pager once its search has finished.
 */
public final class TimerSearchCompletedRunnable implements Runnable {
    public final TimerEditFragment fragment;
    public final PropertyChangeEvent event;

    public TimerSearchCompletedRunnable(TimerEditFragment fragment, PropertyChangeEvent event) {
        this.fragment = fragment;
        this.event = event;
    }

    @Override
    public final void run() {
        // the search of the timer sheet is done: show its tabs with the new counts
        final TimerEditFragment fragment = this.fragment;
        // If rootView or pageIndicator is null, for example when there is no view, nothing is
        // shown.
        if (fragment.rootView != null && fragment.pageIndicator != null) {
            fragment.pageIndicator.setVisibility(View.VISIBLE);
            fragment.rootView.findViewById(R.id.viewpager_timer_sheet).setVisibility(View.VISIBLE);
            // The strip is redrawn so the tab titles pick up the new counts.
            fragment.pageIndicator.invalidate();
        }
    }
}
