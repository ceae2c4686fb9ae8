/*
 * Handles the reset button of the location removal prompt. It queues a ChannelAction named
 * Location Reinit on the task manager of the dialog's activity.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.tasks.ChannelAction;
import app.tasks.TaskManager;

public final class ReinitListener implements DialogInterface.OnClickListener {
	public final LocationsDialog locationsDialog;

	public ReinitListener(final LocationsDialog locationsDialog) {
		this.locationsDialog = locationsDialog;
	}

	@Override
    public final void onClick(final DialogInterface dialog, final int which) {
		TaskManager.getInstance(locationsDialog.resolveActivity()).addTask(new ChannelAction("Location Reinit", null, true, false));
    }
}
