package app.tasks;

/** Loads the information (cuts, length) of a recording the player shows. */
public final class MovieInfoTask extends AppTask {
	public final String movieRef;

	public MovieInfoTask(String name, String movieRef) {
		// Priority 4, like the other player tasks on recordings.
		super(name, 4);
		this.movieRef = movieRef;
	}

	public String getMovieRef() {
		return this.movieRef;
	}

}
