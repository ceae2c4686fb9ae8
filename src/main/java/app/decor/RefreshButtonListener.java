package app.decor;

import android.app.Activity;
import android.view.View;

import app.model2.ServiceEntry;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.DataUpdateTask;
import app.tasks.TaskManager;

/** The refresh button of a channel row without EPG data: loads the channel's EPG from the receiver. */
public final class RefreshButtonListener implements View.OnClickListener {

    public final Activity activity;
    public final ServiceEntry service;

    public RefreshButtonListener(Activity activity, ServiceEntry service) {
        this.activity = activity;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        // Rows without a service or activity ignore the click.
        if (this.service == null || this.activity == null) {
            return;
        }
        TaskManager taskManager = TaskManager.getInstance(this.activity);
        // Only this channel's EPG is updated; the type 4 is shared with the finished task.
        taskManager.addTask(new DataUpdateTask("EPG Update " + this.service.name, 4, this.service,
                false, false, false, true, true));
        // Queued after the update task, so it follows that update.
        taskManager.addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 4, false, -1));
    }
}
