/*
 * Confirms a picon update and runs it in the background with a progress dialog. OK builds a
 * horizontal ImportProgressDialog, keeps it in progressDialog and starts PiconUpdateTask on
 * EpgController's thread pool. The task may delete existing picons, then clears database caches,
 * loads picons and finally dismisses the progress dialog. Cancel is handled by
 * DialogCancelListener with argument 1.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import app.core.EpgController;
import app.prefs.DialogCancelListener;
import app.prefs.PreferencesManager;

public final class UpdatePiconsDialog extends BaseDialogFragment {
    public static final int defaultMode;
    public ProgressDialog progressDialog;

    static {
        defaultMode = 0;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Captured when the dialog is built and handed to the task, which uses it for preferences
        // and controller calls off the UI thread.
        final Activity activity = resolveActivity();
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme())
                .setTitle(R.string.update_picons_title).setMessage(R.string.update_picons_text).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        progressDialog = new ImportProgressDialog(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());
                        progressDialog.setTitle(resolveActivity().getString(R.string.please_wait));
                        progressDialog.setMessage(resolveActivity().getString(R.string.update_picons_title));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // A failed show is ignored, and the update task starts anyway.
                        try {
                            progressDialog.show();
                        } catch (Exception ignored) {
                        }

                        // executeOnExecutor runs the task on the controller's pool, so it does not
                        // wait in AsyncTask's default serial queue.
                        new PiconUpdateTask(activity, UpdatePiconsDialog.this, progressDialog).executeOnExecutor(EpgController.getOrCreateInstance(resolveActivity()).getThreadPool(), new String[0]);
                    }
                }).setNegativeButton(R.string.cancel, new DialogCancelListener(1)).create();
    }



    public static final class PiconUpdateTask extends AsyncTask {
        public final UpdatePiconsDialog owner;
        public final Activity activity;
        public final DialogInterface progress;

        public PiconUpdateTask(Activity activity, UpdatePiconsDialog dialog, ProgressDialog progressDialog) {
            this.owner = dialog;
            this.activity = activity;
            this.progress = progressDialog;
        }

        @Override
        public final Object doInBackground(Object[] arrayOfInputs) {
            String[] input = (String[]) arrayOfInputs;

            // only_missingpicons defaults to true and keeps existing picons; only when it is false
            // are they deleted before loading.
            if (!PreferencesManager.init(activity).getBoolean2("only_missingpicons",
                    true)) {
                EpgController.getOrCreateInstance(activity).deletePicons();
            }

            // Database caches are cleared before loadPicons on every run, whatever the preference
            // says.
            EpgController.getOrCreateInstance(activity).clearDatabaseCaches();

            EpgController.getOrCreateInstance(activity).loadPicons();

            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            // When the task was started from the OK button, progress and owner.progressDialog are
            // the same dialog. Both dismissals swallow exceptions.
            try {
                this.progress.dismiss();
            } catch (Exception ignored) {
            }

            if (this.owner.progressDialog != null) {
                try {
                    this.owner.progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
