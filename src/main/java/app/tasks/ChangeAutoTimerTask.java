/*
 * Reacts to the outcome of changing an autotimer. On success it writes the new settings into the
 * local "autotimer" table, tells the controller, shows a toast and may queue a parse run. On
 * failure, an "unable to find timer" error turns the change into an add of the new timer, and any
 * other error opens a dialog. oldTimer only supplies the key of the stored row; newTimer supplies
 * every value written.
 */
package app.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class ChangeAutoTimerTask extends AppTask {
    public final SearchCriteria newTimer;
    public final SearchCriteria oldTimer;

    public ChangeAutoTimerTask(SearchCriteria newTimer, SearchCriteria oldTimer) {
        super("Change autotimer", 4);
        this.newTimer = newTimer;
        this.oldTimer = oldTimer;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            final String message = MessageFormat.format(activity.getString(R.string.autotimer_changed), this.newTimer.getName());
            final EpgDatabaseHelper database = EpgController.getOrCreateInstance(activity).database;
            final int profileId = PreferencesManager.init(activity).getOtherProfileId();
            // The update runs in a non-exclusive transaction that is marked successful before it
            // ends, so it is committed rather than rolled back.
            database.database.beginTransactionNonExclusive();
            final ContentValues values = new ContentValues();
            EpgDatabaseHelper.putAutoTimerValues(this.newTimer, values, profileId);
            // the stored row is looked up by the id of the timer before the change
            final String where = "aid = \"" + EpgDatabaseHelper.escapeSqlString(this.oldTimer.name) + "\"";
            database.database.update("autotimer", values, where, null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            // The change notice carries the new timer and is sent only after the row has been
            // updated.
            EpgController.getOrCreateInstance(activity).runTask(this.newTimer, "AUTOTIMER_CONTENT_CHANGED");
            showToast(activity, message, -1);
            // Parsing is queued only for an enabled timer, and an unset "check_autotimer_parse"
            // preference counts as on.
            if (this.newTimer.isEnabled2() && PreferencesManager.getInstance().getBoolean2("check_autotimer_parse", true)) {
                TaskManager.getInstance(activity).addTask(new ParseAutoTimerTask(false));
            }
        } else {
            final String errorMessage = this.errorMessage;
            // Lower-casing makes the match case-insensitive. In this case the change is retried as
            // an add of newTimer with its name emptied, and no dialog appears. Emptying the name
            // changes the shared newTimer object, so getNewTimer afterwards returns it with an
            // empty name.
            if (errorMessage != null && errorMessage.toLowerCase().contains("unable to find timer")) {
                this.newTimer.name = "";
                TaskManager.getInstance(activity).addTask(new AddAutoTimerTask(this.newTimer));
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
                alertDialog.setTitle(R.string.autotimer_couldnot_changed);
                String msgStr = this.errorMessage;
                // Same mapping as for adding: any error text containing "FileNotFoundException",
                // in any letter case, becomes the resource message.
                if (msgStr != null && msgStr.toUpperCase().contains("FILENOTFOUNDEXCEPTION")) {
                    final Resources resources = activity.getResources();
                    msgStr = resources.getString(R.string.autotimer_filenotfound);
                }
                alertDialog.setMessage(msgStr);
                alertDialog.setPositiveButton(activity.getString(R.string.close), null);
                try {
                    alertDialog.create().show();
                } catch (Exception ignore) {

                }
            }
        }
    }

    public final SearchCriteria getNewTimer() {
        return this.newTimer;
    }

    public final SearchCriteria getOldTimer() {
        return this.oldTimer;
    }
}
