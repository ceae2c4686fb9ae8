/*
 * Shows a ViewTask's title as a snackbar inside the view's main layout. When the task has action
 * text, the snackbar gets an action that signals the task's hint to the controller. This class
 * shares TaskManager.taskBusy with SnackbarCallback: once a snackbar is shown, the callback clears
 * the flag on dismissal; otherwise the flag is cleared here right away.
 */
package app.tasks;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class ShowSnackbarRunnable implements Runnable {
    public final Activity activity;
    public final ViewTask task;

    public ShowSnackbarRunnable(ViewTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            if (this.task.view.findViewById(R.id.mainLayoutView) != null) {
                EpgController.log("Taskmanager: Showing snackbar", false, false, false);
                Snackbar make = Snackbar.make((View) this.task.view.findViewById(R.id.mainLayoutView), this.task.title, Snackbar.LENGTH_LONG);
                // The explicit 5000 ms replaces the LENGTH_LONG given at creation.
                make.setDuration(5000);
                make.setActionTextColor(Color.YELLOW);
                View view2 = make.getView();
                view2.setBackgroundColor(EpgController.getOrCreateInstance(this.activity).getThemeColor(R.attr.colorPrimaryDarkCustom));
                // Without action text, no action button is added.
                if (this.task.text != null) {
                    make.setAction(this.task.text, new View.OnClickListener() {
                        @SuppressWarnings("CheckResult")
                        @Override
                        public final void onClick(View v) {
                            EpgController.getOrCreateInstance(activity).runTask(null, task.hint);
                        }
                    });
                }
                make.setCallback(new SnackbarCallback());
                make.show();
                // Returning here leaves taskBusy set until SnackbarCallback clears it on
                // dismissal.
                return;
            }
            // With no main layout in the view, nothing is shown, so the flag is cleared at once.
            TaskManager.taskBusy = false;
        } catch (Exception e) {
            // Any exception also clears the flag, so a failed display does not leave it set.
            TaskManager.taskBusy = false;
        }
    }
}
