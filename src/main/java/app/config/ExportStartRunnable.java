package app.config;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

import app.core.EpgController;

/** Shows the progress dialog of a running backup (on the UI thread); the export task dismisses it when done. */
public final class ExportStartRunnable implements Runnable {

    public final ConfigExporter backup;
    public final Activity activity;

    public ExportStartRunnable(final ConfigExporter backup, final Activity activity) {
        this.backup = backup;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Must run on the UI thread. A failure is only logged, so the backup goes on without a
        // dialog and progressDialog stays null.
        try {
            backup.progressDialog = EpgController.getOrCreateInstance(activity).showProgressDialog(activity, R.string.export_started);
        } catch (Exception e) {
            EpgController.logError("Error showing export progress", e);
        }
    }

}
