/*
 * Snackbar callback that clears TaskManager.taskBusy and logs whenever a snackbar is dismissed,
 * whatever the reason. Showing keeps the default behaviour.
 */
package app.tasks;

import com.google.android.material.snackbar.Snackbar;

import app.core.EpgController;

public final class SnackbarCallback extends Snackbar.Callback {
    public SnackbarCallback() {
    }

    @Override
    public final void onShown(Snackbar snackbar) {
        super.onShown(snackbar);
    }

    @Override
    public final void onDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);
        TaskManager.taskBusy = false;
        EpgController.log("Taskmanager: Dismissing snackbar", false, false, false);
    }
}
