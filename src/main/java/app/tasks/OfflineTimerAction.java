/*
 * Handles the result of submitting a locally stored offline timer. On success it sets the matching
 * row's state to 0, refreshes the list, announces a state change and queues TimerUpdateTask(5). On
 * failure it shows a snackbar with the translated error, deletes the local timer, and also
 * refreshes the list and announces the change. Each use builds a fresh timer with toTimer() for
 * messages, events and the delete.
 */
package app.tasks;

import android.app.Activity;
import android.content.ContentValues;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.model2.EventPair;
import app.timer.AutoTimer;
import org.apache.commons.lang3.time.FastDateFormat;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class OfflineTimerAction extends AppTask {

    public final AutoTimer offlineTimer;

    public OfflineTimerAction(AutoTimer timer) {
        super("Offline timer", 2);
        this.offlineTimer = timer;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {

            showSnackbar(activity, MessageFormat.format(activity.getString(R.string.timer_added_toas), offlineTimer.toTimer().getTitleWithTime()), -1);

            EpgDatabaseHelper database = EpgController.getOrCreateInstance(activity).database;
            database.database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            // Only the state column changes. The row is matched by escaped title, by start time,
            // and by servicename equal to offlineTimer.directory.
            values.put("state", Integer.valueOf(0));
            StringBuilder builder = new StringBuilder().append("title IN(\"").append(EpgDatabaseHelper.escapeSqlString(offlineTimer.title)).append("\") AND ")
                    .append("start").append(" IN (\"");
            // The shared date format is created on first use
            if (EpgDatabaseHelper.lastFormatter == null) {
                // Renders the start as yyyy-MM-dd HH:mm:ss in the controller's time zone. Later
                // calls reuse this static instance with whatever zone was current when it was
                // first created.
                EpgDatabaseHelper.lastFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", EpgController.getTimeZone(), EpgDatabaseHelper.germanLocale);
            }
            String where = builder.append(EpgDatabaseHelper.lastFormatter.format(offlineTimer.startTime)).append("\") AND ").append("servicename").append(" = \"")
                    .append(EpgDatabaseHelper.escapeSqlString(offlineTimer.directory)).append("\"").toString();
            // Ending the transaction without the success mark would roll the update back, so these
            // three calls must stay together.
            database.database.update("timer", values, where, null);
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            EpgController.getOrCreateInstance(activity).refreshTimerList();

            EpgController.getOrCreateInstance(activity).runTask(new EventPair(null, offlineTimer.toTimer()), "TIMER_STATE_CHANGED");

            TaskManager.getInstance(activity).addTask(new TimerUpdateTask(5));
        } else {

            String message2 = MessageFormat.format(activity.getString(R.string.timer_add_msg), offlineTimer.title, EpgController.translateNetworkError(activity, errorMessage));
            showSnackbar(activity, message2, -1);
            // On failure the local copy is removed, so a timer that could not be submitted does
            // not stay in the list.
            EpgController.getOrCreateInstance(activity).database.deleteTimer(offlineTimer.toTimer());
            EpgController.getOrCreateInstance(activity).refreshTimerList();
            EpgController.getOrCreateInstance(activity).runTask(new EventPair(null, offlineTimer.toTimer()), "TIMER_STATE_CHANGED");
        }
    }

    public AutoTimer getOfflineTimer() {
        return offlineTimer;
    }
}
