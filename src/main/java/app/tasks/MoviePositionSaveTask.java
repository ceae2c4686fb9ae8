package app.tasks;

/** Saves the play position (cut list) of a recording on the receiver. */
public final class MoviePositionSaveTask extends AppTask {
	public final String movieRef;
	public final String cuts;

	public MoviePositionSaveTask(String name, String movieRef, String cuts) {
		// Priority 4. The cuts string is kept as given; the task does not parse it.
		super(name, 4);
		this.movieRef = movieRef;
		this.cuts = cuts;
	}

	public String getMovieRef() {
		return this.movieRef;
	}

	public String getCuts() {
		return this.cuts;
	}

}
