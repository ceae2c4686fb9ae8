package app.tasks;

/** Reloads all data of the receiver. */
public final class ReloadTask extends AppTask {
	public ReloadTask() {
		// Priority 4, like NotificationStartTask and ReminderTask.
		super("Reload", 4);
	}

}
