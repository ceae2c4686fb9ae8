/*
 * Shows the free-space result in a dialog once the base task has run. setFreeSpace must supply the
 * data first; without it, or on failure, an error dialog appears instead.
 */
package app.tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.DiskInfo;
import app.model2.NetworkConfig;

import java.util.List;

import de.zenrotec.dreamepg.premium.R;

public final class ShowFreeSpaceTask extends AppTask {
	public NetworkConfig freeSpace;

	public ShowFreeSpaceTask() {
		super("Show free space", 4);
	}

	@Override
	public void execute(Activity context) {
		try {
			// Failure, missing data or an empty route list all lead to the same error dialog.
			if (!this.isSuccess() || this.freeSpace == null || this.freeSpace.routes.size() <= 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(context, EpgController.getOrCreateInstance(context).getDialogTheme());
				adb.setTitle(R.string.menu_freespace_title);
				adb.setMessage(R.string.menu_freespace_error);
				adb.setPositiveButton(context.getString(R.string.close), null);
				AlertDialog d = adb.create();
				d.show();
				return;
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(context, EpgController.getOrCreateInstance(context).getDialogTheme());
			adb.setTitle(R.string.menu_freespace_title);
			StringBuilder message = new StringBuilder();
			// Each non-null entry becomes one line of size, name and path; size "12 GB", name
			// "hdd" and path "/media/hdd" give "12 GB / hdd /media/hdd".
			for (DiskInfo route : (List<DiskInfo>) this.freeSpace.routes) {
				if (route == null)
					continue;

				message.append(route.size).append(" / ").append(route.name).append(" ").append(route.path).append("\n");
			}
			adb.setMessage(message.toString());
			adb.setPositiveButton(context.getString(R.string.close), null);
			AlertDialog d = adb.create();
			d.show();
		} catch (Exception e) {
		}
	}

	public void setFreeSpace(NetworkConfig freeSpace) {
		this.freeSpace = freeSpace;
	}

}
