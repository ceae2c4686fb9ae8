package app.dialogs;

import android.view.View;
import android.widget.CheckBox;

/**
 * Verhindert, dass beide Checkboxen gleichzeitig abgewählt sind: Sind beide leer,
 * wird die erste wieder aktiviert.
 */
public final class CheckBoxSyncListener implements View.OnClickListener {

    public final CheckBox syncedBox;
    public final CheckBox triggerBox;

    public CheckBoxSyncListener(final CheckBox syncedBox, final CheckBox triggerBox) {
        this.syncedBox = syncedBox;
        this.triggerBox = triggerBox;
    }

    @Override
    public final void onClick(final View view) {
        // Only the synced box is restored, whichever box the user just unchecked; the trigger box
        // stays unchecked.
        if (!syncedBox.isChecked() && !triggerBox.isChecked()) {
            syncedBox.setChecked(true);
        }
    }
}
