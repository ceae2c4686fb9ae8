package app.config;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

import app.core.EpgController;

/** Tells (on the UI thread) that the backup could not be written because the storage permission is missing. */
public final class PermissionDeniedRunnable implements Runnable {

    public final Activity activity;

    public PermissionDeniedRunnable(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Shows a dialog, so it must run on the UI thread. The dialog's style follows
        // darkDialog().
        EpgController.showDialog(R.string.export_failed_title, R.string.export_failed_msg, activity, EpgController.getOrCreateInstance(activity).darkDialog());
    }

}
