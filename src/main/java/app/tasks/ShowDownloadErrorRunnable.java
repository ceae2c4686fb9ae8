/*
 * When run, shows a download-failure dialog with the given message. Unlike the logging variant,
 * any exception while showing is dropped without a log entry.
 */
package app.tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class ShowDownloadErrorRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ShowDownloadErrorRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity, EpgController.getOrCreateInstance(this.activity).getDarkDialog());
        alertDialog.setTitle(R.string.download_failed_title);
        alertDialog.setMessage(this.message);
        // Close is a negative button with no listener, so it only dismisses the dialog.
        alertDialog.setNegativeButton(R.string.close, null);
        final AlertDialog alert = alertDialog.create();
        try {
            alert.show();
        } catch (Exception ignore) {

        }
    }
}
