/*
 * Reacts to the outcome of adding an autotimer, read from the inherited succeeded and errorMessage
 * fields. On success it shows a toast with the timer's name, queues a refresh of the autotimer
 * list and, when wanted, a parse run. On failure it shows an error dialog.
 */
package app.tasks;

import android.app.Activity;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class AddAutoTimerTask extends AppTask {
    public final SearchCriteria timer;

    public AddAutoTimerTask(SearchCriteria timer) {
        super("Add autotimer", 4);
        this.timer = timer;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            String message = MessageFormat.format(activity.getString(R.string.auttimer_added_toas), this.timer.getName());
            showToast(activity, message, -1);
            TaskManager.getInstance(activity).addTask(new RefreshAutoTimerTask("Update autotimer", 2));
            // Parsing is queued only for an enabled timer. The "check_autotimer_parse" preference
            // counts as on when it was never set.
            if (this.timer.isEnabled2() && PreferencesManager.getInstance().getBoolean2("check_autotimer_parse", true)) {
                TaskManager.getInstance(activity).addTask(new ParseAutoTimerTask(false));
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
            alertDialog.setTitle(R.string.autotimer_add_failed);
            String msgStr = this.errorMessage;
            // Upper-casing makes the check case-insensitive, so any error text containing
            // "FileNotFoundException" is replaced by a friendlier resource message. A null message
            // is passed to the dialog unchanged.
            if (msgStr != null && msgStr.toUpperCase().contains("FILENOTFOUNDEXCEPTION")) {
                final Resources resources = activity.getResources();
                msgStr = resources.getString(R.string.autotimer_filenotfound);
            }
            alertDialog.setMessage(msgStr);
            alertDialog.setPositiveButton(activity.getString(R.string.close), null);
            // Any exception from showing is swallowed, so a dialog that cannot be displayed is
            // simply dropped.
            try {
                alertDialog.create().show();
            } catch (Exception ignore) {

            }
        }
    }

    public final SearchCriteria getTimer() {
        return this.timer;
    }
}
