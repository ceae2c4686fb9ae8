/*
 * Dialog button handler that adds a PowerTask, built with the power mode fixed at construction, to
 * the activity's TaskManager. The dialog and the pressed button index are ignored, so every button
 * it is attached to queues the same task.
 */
package app.prefs;

import android.content.DialogInterface;

import app.tasks.PowerTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;

public final class ChangePowerClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int powerMode;

    public ChangePowerClickListener(MainActivity activity, int powerMode) {
        this.activity = activity;
        this.powerMode = powerMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskManager.getInstance(activity).addTask(new PowerTask("Change power", 2, powerMode));
    }
}
