/*
 * Click handler that passes the event it was built with to the owning detail fragment's
 * showNextEvent. Both references are fixed at construction.
 */
package app.detail;

import android.view.View;

import app.model2.EpgEvent;

public final class ActionClickListener implements View.OnClickListener {
    public final EventDetailFragment owner;
    public final EpgEvent item;

    public ActionClickListener(EventDetailFragment fragment, EpgEvent event) {
        this.owner = fragment;
        this.item = event;
    }

    @Override
    public final void onClick(View view) {
        this.owner.showNextEvent(this.item);
    }
}
