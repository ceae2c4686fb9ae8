/*
 * Click handler for the timer-conflict dialog's retry button. It queues a new AddTimerAction for
 * that dialog's timers with the TaskManager, steps back in the host activity, refreshes its
 * options menu and then cancels the dialog.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.tasks.AddTimerAction;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;

public final class AddTimerListener implements DialogInterface.OnClickListener {
    public final TimerConflictDialog conflictDialog;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerConflictDialog parent = conflictDialog;
        TaskManager instance = TaskManager.getInstance(parent.resolveActivity());
        AddTimerAction action = new AddTimerAction("Add timer", 2, parent.timers, false);
        instance.addTask(action);
        // The host activity must be a MainActivity, otherwise this cast throws before the dialog
        // is cancelled.
        MainActivity activity = (MainActivity) parent.resolveActivity();
        activity.handleBack();
        parent.resolveActivity().invalidateOptionsMenu();
        dialog.cancel();
    }

    public AddTimerListener(TimerConflictDialog target) {
        conflictDialog = target;
    }
}
