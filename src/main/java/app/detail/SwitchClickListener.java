/*
 * Click handler whose kind picks the direction: 0 shows the event after the stored one, and any
 * other value shows the one before it.
 */
package app.detail;

import android.view.View;

import app.model2.EpgEvent;

public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final EventDetailFragment owner;
    public final EpgEvent item;

    public SwitchClickListener(EventDetailFragment fragment, EpgEvent event, int kind) {
        this.kind = kind;
        this.owner = fragment;
        this.item = event;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.showNextEvent(this.item);
                break;
            default:
                this.owner.showPreviousEvent(this.item);
                break;
        }
    }
}
