package app.decor;

import android.view.View;

import app.model2.EpgEvent;

/**
 * Click and long click on the picon or the channel name button of a list row: runs the action the user chose for
 * picon clicks (channel EPG, zap or stream, see {@code onPiconClick} of the adapters).
 */
public final class PiconClickListener implements View.OnClickListener, View.OnLongClickListener {

    public final EventAdapterBase adapter;
    public final String serviceRef;
    /** The row's event. */
    public final EpgEvent event;

    public PiconClickListener(EventAdapterBase adapter, String serviceRef, EpgEvent event) {
        this.adapter = adapter;
        this.serviceRef = serviceRef;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        // Only serviceRef reaches the adapter; the stored event is not used by either click.
        this.adapter.onPiconClick(this.serviceRef, false);
    }

    @Override
    public final boolean onLongClick(View view) {
        this.adapter.onPiconClick(this.serviceRef, true);
        // Returning true consumes the long click, so no normal click fires after it.
        return true;
    }
}
