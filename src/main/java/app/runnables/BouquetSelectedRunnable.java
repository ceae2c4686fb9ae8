package app.runnables;

import app.core.EpgController;
import app.decor.BaseAdapterCallback;
import app.decor.EventAdapterBase;
import app.epg.list.EpgSingleFragment;

import java.beans.PropertyChangeEvent;

/**
 * Runs on the UI thread when new EPG or timer data for a pager's lists arrived: the swipe refresh ends and the
 * list shown and its neighbour pages load their events again.
 */
public final class BouquetSelectedRunnable implements Runnable {

    public final BaseAdapterCallback pager;
    public final PropertyChangeEvent event;
    /** Index handed to the lists' refresh (for their log). */
    public final int index;

    public BouquetSelectedRunnable(BaseAdapterCallback pager, PropertyChangeEvent event, int index) {
        this.pager = pager;
        this.event = event;
        this.index = index;
    }

    @Override
    public final void run() {
        // The refresh end is reported first, under EpgSingleFragment's name, whether or not any
        // list reloads.
        EpgController.getOrCreateInstance(this.pager.activity).runTask(EpgSingleFragment.class.toString(), "REFRESH_FINISHED");

        int current = this.pager.getCurrentPage();
        // The current page and both neighbours reload. A page with no adapter is skipped, and page
        // −1 and pages past the end are asked too.
        for (int page = current - 1; page <= current + 1; page++) {
            EventAdapterBase adapter = this.pager.getPageAdapter(page);
            if (adapter != null) {
                adapter.refreshCursor(this.index);
            }
        }
    }
}
