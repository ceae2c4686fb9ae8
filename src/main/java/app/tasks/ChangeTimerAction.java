/*
 * Applies the result of changing a timer to the local timer table and the UI. On success, a
 * toggle-only change rewrites just the disabled column of the row matched by the new timer's title
 * and start. A full change either queues a TimerUpdateTask or rewrites the whole row found by the
 * old timer's title, start and service. Both local writes refresh the list and announce the
 * change, and then a snackbar is shown and alarms are rescheduled. On failure, a conflict error
 * opens the conflict dialog, and any other error goes to the controller's error display.
 */
package app.tasks;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.TimerConflictDialog;
import app.model2.EpgEvent;
import app.model2.EventPair;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class ChangeTimerAction extends AppTask {

    public final EpgEvent newTimer;
    public final EpgEvent oldTimer;
    public final boolean toggleOnly;
    /**
     * Sets the snackbar's third argument: 0 when true and 1 when false.
     */
    public final boolean showToast;

    public ChangeTimerAction(String name, int status, EpgEvent newTimer, EpgEvent oldTimer, boolean toggleOnly, boolean showToast) {
        super(name, status);
        this.newTimer = newTimer;
        this.oldTimer = oldTimer;
        this.toggleOnly = toggleOnly;
        this.showToast = showToast;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {
            // This is the default text for a full change; the toggle branch replaces it.
            String message = MessageFormat.format(activity.getString(R.string.timer_changed), newTimer.getTitleWithTime());

            if (toggleOnly) {
                // The message and the stored flag both follow newTimer.isEnabled(). When it is
                // true, the code uses the disabled message and disabled = "1"; otherwise it uses
                // the enabled message and "0".
                if (newTimer.isEnabled()) {
                    message = MessageFormat.format(activity.getString(R.string.timer_state_disabled), newTimer.getTitle());
                } else {
                    message = MessageFormat.format(activity.getString(R.string.timer_state_enabled), newTimer.getTitle());
                }

                EpgDatabaseHelper database = EpgController.getOrCreateInstance(activity).database;
                // Begin, mark successful and end must stay paired around the update; ending
                // without the success mark rolls the change back.
                database.database.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                if (newTimer.isEnabled()) {
                    values.put("disabled", "1");
                } else {
                    values.put("disabled", "0");
                }
                // A row matches on the escaped title and on the start rendered by the shared
                // timestamp format, plus whatever buildSelectionSuffix(false) appends.
                String where = new StringBuilder("title IN(\"").append(EpgDatabaseHelper.escapeSqlString(newTimer.getTitle())).append("\") AND ")
                        .append("start").append(" IN (\"").append(EpgDatabaseHelper.getTimestampFormat().format(newTimer.start)).append("\") ")
                        .append(database.buildSelectionSuffix(false)).toString();
                database.database.update("timer", values, where, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();

                EpgController.getOrCreateInstance(activity).refreshTimerList();

                EpgController.getOrCreateInstance(activity).runTask(new EventPair(oldTimer, newTimer), "TIMER_STATE_CHANGED");
            } else {

                // A positive numeric audioMode queues TimerUpdateTask(4) and skips the local
                // write; null or unparsable text counts as 0.
                int requiresUpdate = 0;
                try {
                    if (newTimer.audioMode != null) {
                        requiresUpdate = Integer.parseInt(newTimer.audioMode);
                    }
                } catch (Exception e) {
                }

                if (requiresUpdate > 0) {
                    TaskManager.getInstance(activity).addTask(new TimerUpdateTask(4));
                } else {

                    EpgDatabaseHelper database = EpgController.getOrCreateInstance(activity).database;
                    database.database.beginTransactionNonExclusive();
                    ContentValues values = new ContentValues();
                    // The row is rebuilt from newTimer. vps and vpsoverwrite are stored as "1" or
                    // SQL NULL, and duration is whole minutes, so 5400 seconds becomes 90 and 59
                    // seconds becomes 0.
                    if (newTimer.isEnabled()) {
                        values.put("disabled", "1");
                    } else {
                        values.put("disabled", "0");
                    }
                    values.put("title", newTimer.getTitle());
                    values.put("description", newTimer.description);
                    values.put("start", EpgDatabaseHelper.getTimestampFormat().format(newTimer.start));
                    values.put("end", EpgDatabaseHelper.getTimestampFormat().format(newTimer.end));
                    values.put("afterevent", newTimer.getType());
                    values.put("justplay", newTimer.getFlags());
                    values.put("location", newTimer.path);
                    values.put("tags", newTimer.getDescription());
                    values.put("alwayszap", newTimer.extra);
                    values.put("vps", newTimer.isExtended() ? "1" : null);
                    values.put("vpsoverwrite", newTimer.archived ? "1" : null);
                    values.put("duration", Integer.valueOf(newTimer.durationSeconds / 60));
                    values.put("servicename", newTimer.getServiceName());
                    values.put("serviceref", newTimer.getReference());
                    // The row is found by the old timer's values, so a change of title or start
                    // still updates the old row. Either the service reference or the service name
                    // may match.
                    String where = "title IN(\"" + EpgDatabaseHelper.escapeSqlString(oldTimer.getTitle()) + "\") AND start IN (\""
                            + EpgDatabaseHelper.getTimestampFormat().format(oldTimer.start) + "\") AND (serviceref = \""
                            + EpgDatabaseHelper.escapeSqlString(oldTimer.getReference()) + "\" OR servicename = \""
                            + EpgDatabaseHelper.escapeSqlString(oldTimer.getServiceName()) + "\")";
                    database.database.update("timer", values, where, null);
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();

                    EpgController.getOrCreateInstance(activity).refreshTimerList();

                    // This is announced as a content change, whereas the toggle branch reports a
                    // state change.
                    EpgController.getOrCreateInstance(activity).runTask(new EventPair(oldTimer, newTimer), "TIMER_CONTENT_CHANGED");

                }
            }

            showSnackbar(activity, message, !showToast ? 1 : 0);

            EpgController.getOrCreateInstance(activity).updateTimerAlarms(null);
        } else {
            // Only "conflicting" is matched, case-insensitively; a null error goes to the
            // controller's error display.
            if (errorMessage != null && errorMessage.toLowerCase().contains("conflicting")) {
                FragmentManager fm = activity.getFragmentManager();
                final TimerConflictDialog alertDialog = new TimerConflictDialog();
                alertDialog.activity = activity;
                alertDialog.timers = newTimer;
                alertDialog.show(fm, "fragment_conflict_dialog");
            } else {
                EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.timer_couldnot_changed), errorMessage, true);
            }
        }

    }

    public EpgEvent getNewTimer() {
        return newTimer;
    }

    public EpgEvent getOldTimer() {
        return oldTimer;
    }

}
