package app.dialogs;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.ContentFragment;
import de.zenrotec.dreamepg.MainActivity;

/**
 * Toolbar menu clicks of the event popup, handled by the activity's options menu code.
 */
public final class PopupMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final EventPopupDialog dialog;

    public PopupMenuItemClickListener(EventPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // run the chosen action on the event of the popup, then close it
        boolean handled = false;
        try {
            MainActivity mainActivity = ContentFragment.mainActivity;
            if (mainActivity != null) {
                handled = mainActivity.onOptionsItemSelected(item);
            }
        } catch (Exception ignored) {
        }
        // Dismissed in every case: action handled, failed, or no activity present.
        this.dialog.dismiss();
        return handled;
    }
}
