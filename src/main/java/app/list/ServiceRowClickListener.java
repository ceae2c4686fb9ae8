/*
 * Two-way click handler: kind 0 passes the tapped holder to
 * ServiceSelectionAdapter.onServiceSelected, and any other kind passes the event to
 * EventDetailFragment.nextEventClicked.
 */
package app.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.detail.EventDetailFragment;
import app.model2.EpgEvent;

public final class ServiceRowClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object argument;

    @Override
    public void onClick(View view) {
        // Every kind other than 0 falls to the detail-fragment branch, so owner must then be an
        // EventDetailFragment.
        switch (kind) {
            case 0:
                ((ServiceSelectionAdapter) owner).onServiceSelected((RecyclerView.ViewHolder) argument);
                break;
            default:
                ((EventDetailFragment) owner).nextEventClicked((EpgEvent) argument);
                break;
        }
    }

    public ServiceRowClickListener(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }
}
