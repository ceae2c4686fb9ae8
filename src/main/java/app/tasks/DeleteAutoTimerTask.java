/*
 * Reacts to deleting an autotimer. On success it removes the timer's row from the local
 * "autotimer" table, tells the controller and shows a toast. On failure it passes the error text
 * to the controller's error display.
 */
package app.tasks;

import android.app.Activity;

import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class DeleteAutoTimerTask extends AppTask {
    public final SearchCriteria timer;

    public DeleteAutoTimerTask(String name, SearchCriteria timer) {
        super(name, 3);
        this.timer = timer;
    }

    @Override
    public final void execute(final Activity activity) {
        if (this.succeeded) {
            final String message = MessageFormat.format(activity.getString(R.string.autotimer_deleted), this.timer.getName());
            final EpgDatabaseHelper database = EpgController.getOrCreateInstance(activity).database;
            // The timer's name is the row key and is escaped before being placed inside the
            // double-quoted SQL literal.
            final String aid = EpgDatabaseHelper.escapeSqlString(this.timer.name);
            // The delete is committed in a non-exclusive transaction that is marked successful
            // before it ends.
            database.database.beginTransactionNonExclusive();
            database.database.delete("autotimer", "aid = \"" + aid + "\"", null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            // The removal notice carries no payload, unlike the change notice, which carries the
            // timer.
            EpgController.getOrCreateInstance(activity).runTask(null, "AUTOTIMER_REMOVED");
            showToast(activity, message, -1);
        } else {
            EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.autotimer_couldnot_deleted), this.errorMessage, true);
        }
    }

    public final SearchCriteria getTimer() {
        return this.timer;
    }
}
