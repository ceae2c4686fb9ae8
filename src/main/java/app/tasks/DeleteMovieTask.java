/*
 * Follows up moving a recording to the trash. On success it clears the stored movie pid,
 * broadcasts the deletion, toasts the name and may queue a link refresh and a trash listing
 * reload. On failure it shows the task's error message.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

public final class DeleteMovieTask extends AppTask {
	public final String serviceRef;
	public final String movieName;
	public final boolean keepFile;

	public DeleteMovieTask(String name, String serviceReference, String movieName, boolean keepFile) {
		super(name, 3);
		this.serviceRef = serviceReference;
		this.movieName = movieName;
		this.keepFile = keepFile;
	}

	@Override
	public void execute(Activity context) {
		if (this.isSuccess()) {
			EpgController.getOrCreateInstance(context).getDatabase().clearMoviePid(this.serviceRef);
			EpgController.getOrCreateInstance(context).runTask(null, "MOVIE_DELETED");

			// The toast's last argument is 1 when the file is not kept and 0 when it is.
			AppTask.showToast(context, context.getString(R.string.movie_moved)
					+ ": " + this.movieName, !this.keepFile ? 1 : 0);

			// Both follow-up tasks are skipped when the build check matches or while an autotimer
			// is pending.
			if (!EpgController.getOrCreateInstance(context).isHuaweiBuild() && !EpgController.getOrCreateInstance(context).isAutotimerPending()) {
				TaskManager.getInstance(context).addTask(new MovieLinkTask("Movie Link " + this.movieName, true, this.movieName));
				TaskManager.getInstance(context).addTask(new RecordingsTask(5, "Movie Update Trash", EpgController.getOrCreateInstance(context).getTrashDir(), false));
			}
		} else {
			EpgController.getOrCreateInstance(context).showError(context, context.getString(R.string.move_couldnot_moved), this.errorMessage, true);
		}
	}

	public String getServiceRef() {
		return this.serviceRef;
	}

}
