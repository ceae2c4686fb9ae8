package app.tasks;

/** Updates the list of HbbTV applications when the published list changed. */
public final class HbbTvUpdateTask extends AppTask {
	public HbbTvUpdateTask() {
		// Priority 5, like the database and EPG maintenance tasks.
		super("Hbb Tv Update", 5);
	}

}
