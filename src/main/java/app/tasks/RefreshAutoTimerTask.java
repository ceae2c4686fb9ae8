/*
 * Reacts to reloading the autotimer list. Success sends two notices to the controller, each
 * carrying "AutoTimer". A failure is reported only when the task was built with refreshFailed set.
 */
package app.tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class RefreshAutoTimerTask extends AppTask {
    public boolean refreshFailed;

    /**
     * This constructor leaves refreshFailed false, so a failed refresh shows nothing.
     */
    @SuppressWarnings({"SameParameterValue"})
    public RefreshAutoTimerTask(String name, int taskType) {
        super(name, taskType);
    }

    /**
     * Passing true here makes a failure open the error dialog.
     */
    public RefreshAutoTimerTask(boolean refreshFailed) {
        super("AutoTimer", 4);
        this.refreshFailed = refreshFailed;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            EpgController.getOrCreateInstance(activity).runTask("AutoTimer", "DATA_UPDATE_FINISH_OTHER");
            EpgController.getOrCreateInstance(activity).runTask("AutoTimer", "AUTOTIMER_DATA_AVAILABLE");
        } else if (this.refreshFailed) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
            alertDialog.setTitle(R.string.autotimer_refresh_failed_title);
            // The error text follows the fixed message on a new line.
            alertDialog.setMessage(activity.getString(R.string.autotimer_refresh_failed_msg) + "\n" + this.errorMessage);
            alertDialog.setPositiveButton(activity.getString(R.string.close), new BlankDismissListener());
            final AlertDialog alert = alertDialog.create();
            try {
                alert.show();
            } catch (Exception ignore) {

            }
        }
    }
}
