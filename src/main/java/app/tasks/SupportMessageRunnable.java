package app.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

/** Asks for the user's message to the support, then opens the e-mail of {@link ImportTask} with it. */
public final class SupportMessageRunnable implements Runnable {
    public final Activity activity;
    public final ImportTask task;

    public SupportMessageRunnable(Activity activity, ImportTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void run() {
        // Final so the click listener can read the typed text.
        final EditText editText = new EditText(this.activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, EpgController.getOrCreateInstance(this.activity).getDialogTheme());
        builder.setTitle(R.string.menu_support);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The text is read when OK is pressed, so an empty field passes an empty string.
                TaskManager.sendSupportEmail(task, activity, editText.getText().toString());
            }
        });
        // Cancel only closes the dialog; sendSupportEmail is not called.
        builder.setNegativeButton(R.string.cancel, null);
        // Any exception from showing the dialog is swallowed; then nothing is asked.
        try {
            builder.create().show();
        } catch (Exception ignore) {
        }
    }
}
