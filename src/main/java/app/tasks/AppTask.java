package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

import java.util.UUID;

/**
 * Base of every task run by {@link TaskManager}: the task holds its parameters, {@code TaskManager.executeTask} does the
 * background work and sets the result, then {@link #execute(Activity)} shows the result in the UI and
 * {@link #doAfterBackground(Context)} does what must follow without a UI.
 */
public abstract class AppTask {
    public final String name;
    /** How the task is queued, see {@link app.util.Priorities}. */
    public final int priority;
    /**
     * Starts false, so a task counts as failed unless its background work sets it.
     */
    public boolean succeeded;
    /**
     * Null until setMessage; showAlert handles null and empty alike.
     */
    public String errorMessage;

    public AppTask(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getDescription() {
        return this.name;
    }

    public boolean isSuccess() {
        return this.succeeded;
    }

    public void setSuccess(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public void setMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Runs on the UI thread after the background work. */
    public void execute(Activity activity) {
    }

    /** Runs after the background work, also when no activity is there. */
    public void doAfterBackground(Context context) {
    }

    /** A toast; {@code length} 0 shows it short (one of many results), otherwise long. */
    public static void showToast(Activity activity, String text, int length) {
        // Any exception from the toast is swallowed, so callers need no guard.
        try {
            // Only 0 is short; every other value, negative ones too, is long.
            Toast.makeText(activity, text, length == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        } catch (Exception ignore) {
        }
    }

    /** A snackbar on the main layout, queued by the task manager; {@code length} 0 (one of many results) shows a toast. */
    public static void showSnackbar(Activity activity, String text, int length) {
        // A missing main layout also falls back to a toast, so the snackbar is only queued where
        // its view exists.
        if (length == 0 || activity.findViewById(R.id.mainLayoutView) == null) {
            showToast(activity, text, length);
        } else {
            // The random UUID gives every snackbar task a different name.
            TaskManager.getInstance(activity).addTask(new ViewTask("Snackbar" + UUID.randomUUID().toString(), text, activity.getWindow().getDecorView(), null, null));
        }
    }

    /** An error dialog: the message, then the error text when there is one. */
    public static void showAlert(Activity activity, String title, String message, String error) {
        // Any exception while building or showing the dialog is swallowed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());
            builder.setTitle(title);
            // For example, message "Failed" and error "timeout" give "Failed\n\ntimeout". A null
            // or empty error shows the message alone.
            builder.setMessage(error != null && error.length() > 0 ? message + "\n\n" + error : message);
            builder.setPositiveButton(activity.getString(R.string.close), null);
            builder.create().show();
        } catch (Exception ignore) {
        }
    }
}
