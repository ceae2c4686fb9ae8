package app.tasks;

/** Removes the events that are over from the EPG store. */
public final class EventCleanupTask extends AppTask {
	public EventCleanupTask() {
		// Priority 5, like EpgDownloadTask and DatabaseCleanupTask.
		super("Event Cleanup", 5);
	}

}
