/*
 * Applies the result of deleting a timer. On success, the local row is removed, the timer list is
 * refreshed, TIMER_REMOVED is announced with the timer, a snackbar is shown and alarms are
 * rescheduled. On failure, the controller shows the error.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class DeleteTimerAction extends AppTask {

    public final EpgEvent timer;
    public final boolean showToast;

    public DeleteTimerAction(String name, EpgEvent timer, boolean showToast) {
        super(name, 3);
        this.timer = timer;
        this.showToast = showToast;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {

            // The message is built from the same timer object before the local row is deleted.
            String message = MessageFormat.format(activity.getString(R.string.timer_deleted), timer.getTitleWithTime());

            EpgController.getOrCreateInstance(activity).database.deleteTimer(timer);
            EpgController.getOrCreateInstance(activity).refreshTimerList();

            EpgController.getOrCreateInstance(activity).runTask(timer, "TIMER_REMOVED");

            // showToast true passes 0 as the third argument, and false passes 1.
            showSnackbar(activity, message, !showToast ? 1 : 0);
            EpgController.getOrCreateInstance(activity).updateTimerAlarms(null);
        } else {
            EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.timer_couldnot_deleted), errorMessage, true);
        }
    }

    public EpgEvent getTimer() {
        return timer;
    }
}
