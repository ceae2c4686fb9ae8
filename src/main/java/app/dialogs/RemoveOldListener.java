/*
 * Handles the automatic removal button. It first passes LOCATIONS_DATA_SEARCH_STARTED to runTask,
 * the event name that LocationsDialog.propertyChange answers with a progress dialog. It then
 * queues a ChannelAction named Location Remove Old. The dialog reference is used only to resolve
 * the activity.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.core.EpgController;
import app.tasks.ChannelAction;
import app.tasks.TaskManager;

public final class RemoveOldListener implements DialogInterface.OnClickListener {
	public final LocationsDialog locationsDialog;

	public RemoveOldListener(final LocationsDialog locationsDialog) {
		this.locationsDialog = locationsDialog;
	}

	@Override
    public final void onClick(final DialogInterface dialog, final int which) {
		EpgController.getOrCreateInstance(locationsDialog.resolveActivity()).runTask(null, "LOCATIONS_DATA_SEARCH_STARTED");
		TaskManager.getInstance(locationsDialog.resolveActivity()).addTask(new ChannelAction("Location Remove Old", null, true, true));
	}
}
