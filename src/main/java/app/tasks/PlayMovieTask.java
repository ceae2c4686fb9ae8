package app.tasks;

import app.model2.EpgEvent;

/** Plays a recording on the receiver (waking it from standby if needed). */
public final class PlayMovieTask extends AppTask {
	public final EpgEvent movie;

	public PlayMovieTask(String name, EpgEvent movie) {
		// Priority 2, like the other direct commands.
		super(name, 2);
		this.movie = movie;
	}

	public EpgEvent getMovie() {
		return this.movie;
	}

}
