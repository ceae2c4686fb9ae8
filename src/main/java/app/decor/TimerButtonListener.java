package app.decor;

import android.view.View;

import app.ContentFragment;
import app.model2.EpgEvent;

/** The timer icon of a list row: ends the selection and opens the row's timer in the timer editor. */
public final class TimerButtonListener implements View.OnClickListener {

    public final BaseEventAdapter2<?> adapter;
    public final EpgEvent event;

    public TimerButtonListener(BaseEventAdapter2<?> adapter, EpgEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.clearSelection();
        // Needs both the controller and the activity; otherwise the click only ends the selection.
        if (this.adapter.controller != null && ContentFragment.mainActivity != null) {
            this.adapter.controller.showTimerEditor(ContentFragment.mainActivity, false, this.event);
        }
    }
}
