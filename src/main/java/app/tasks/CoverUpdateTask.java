/*
 * Cover update task whose only follow-up after the background step is the cover finish event and
 * the movie-data-available event.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;

public final class CoverUpdateTask extends AppTask {

	public CoverUpdateTask() {
		super("Cover Update", 5);
	}

	@Override
	public void doAfterBackground(Context context) {
		EpgController.getOrCreateInstance(context).runTask("Cover", "DATA_UPDATE_FINISH_OTHER");
		EpgController.getOrCreateInstance(context).runTask(null, "MOVIE_DATA_AVAILABLE");
	}

}
