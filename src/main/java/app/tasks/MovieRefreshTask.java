package app.tasks;

import app.model2.EpgEvent;

/** Reloads the recordings of the current location and shows one recording again. */
public final class MovieRefreshTask extends AppTask {
	public final EpgEvent movie;

	public MovieRefreshTask(EpgEvent movie) {
		// A fixed name, so every movie refresh task carries the same name.
		super("Movie Refresh", 4);
		this.movie = movie;
	}

	public EpgEvent getMovie() {
		return this.movie;
	}

}
