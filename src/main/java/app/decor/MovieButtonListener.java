package app.decor;

import android.view.View;

import app.ContentFragment;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;

/** The recording icon of an event row: ends the selection and searches the recordings for the event's title. */
public final class MovieButtonListener implements View.OnClickListener {

    public final EventAdapterBase adapter;
    public final EpgEvent event;

    public MovieButtonListener(EventAdapterBase adapter, EpgEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        // The selection ends first, even when no search can be opened.
        this.adapter.clearSelection();
        MainActivity activity = ContentFragment.mainActivity;
        // Without an activity or an event the click only ends the selection.
        if (activity != null && this.event != null) {
            activity.showSearchFragment(2, this.event.getTitle());
        }
    }
}
