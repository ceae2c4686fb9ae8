/*
 * Dialog button handler that stops background updating. It cancels every queued task, queues a
 * ScanTask, stops BackgroundService, signals REFRESH_FINISHED for MainActivity through the
 * EpgController, and finally releases the controller's wake locks.
 */
package app.prefs;

import android.content.DialogInterface;
import android.content.Intent;

import app.core.EpgController;
import app.tasks.ScanTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;

public final class StopServiceClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public StopServiceClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelling first keeps the ScanTask added next from being cancelled along with the rest.
        TaskManager.getInstance(activity).cancelAll();
        TaskManager.getInstance(activity).addTask(
                new ScanTask("Notification stop auto update", 222));
        activity.stopService(new Intent(activity, BackgroundService.class));
        EpgController.getOrCreateInstance(activity).runTask(
                MainActivity.class.toString(), "REFRESH_FINISHED");
        EpgController.getOrCreateInstance(activity).releaseWakeLocks();
    }
}
