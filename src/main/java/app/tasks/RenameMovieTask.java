/*
 * Handles a recording rename. On success it toasts the new name, queues a reload of the movie's
 * folder and broadcasts the rename. On failure it shows a simple dialog.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class RenameMovieTask extends AppTask {
	public String oldName;
	public String path;
	public String newName;
	public String extension;

	public RenameMovieTask(String newFilename, String ref, String extension, String originalFilename) {
		super("Rename movie", 2);
		// Parameters land in differently named fields: oldName takes newFilename and newName takes
		// originalFilename.
		this.oldName = newFilename;
		this.path = ref;
		this.newName = originalFilename;
		this.extension = extension;
	}

	@Override
	public void execute(Activity activity) {
		if (this.isSuccess()) {
			AppTask.showToast(activity, MessageFormat.format(activity.getString(R.string.movie_renamed_toast), this.newName), -1);

			// Keeps everything up to and including the last slash, so "1:0:0:/media/hdd/a.ts"
			// becomes "1:0:0:/media/hdd/" and the next step trims it to "/media/hdd/". A path
			// without a slash yields "".
			String pathS = this.path.substring(0, this.path.lastIndexOf("/") + 1);
			if (pathS.contains("/"))
				pathS = pathS.substring(pathS.indexOf("/"));

			TaskManager.getInstance(activity).addTask(new RecordingsTask(4, "Movie update source", pathS, false));
			EpgController.getOrCreateInstance(activity).runTask(this.newName, "MOVIE_RENAMED");
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());
			adb.setTitle(R.string.movie_rename_failed_title);
			adb.setMessage(activity.getString(R.string.movie_rename_failed));
			adb.setPositiveButton(activity.getString(R.string.close), null);
			Dialog d = adb.create();
			// Any exception while showing the dialog is ignored, so nothing appears.
			try {
				d.show();
			} catch (Exception e) {
			}
		}
	}

	public String getOldName() {
		return this.oldName;
	}

	public String getNewName() {
		return this.newName;
	}

	public String getPath() {
		return this.path;
	}

	public String getExtension() {
		return this.extension;
	}

}
