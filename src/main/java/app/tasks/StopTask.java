package app.tasks;

/** Stops the playback. */
public final class StopTask extends AppTask {
	public StopTask() {
		// Priority 2, like the other direct receiver commands.
		super("Stop", 2);
	}

}
