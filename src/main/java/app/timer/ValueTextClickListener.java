/*
 * Fills the edit text with the event's full description when the view is clicked. A null event
 * leaves the text as it is.
 */
package app.timer;

import android.view.View;
import android.widget.EditText;

import app.model2.EpgEvent;

public final class ValueTextClickListener implements View.OnClickListener {
    public final EpgEvent event;
    public final EditText editText;

    public ValueTextClickListener(EpgEvent event, EditText editText) {
        super();
        this.event = event;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        EpgEvent e = this.event;
        if (e != null) {
            this.editText.setText(e.getFullDescription());
        }

    }
}
