package app.tasks;

/** Tells the listeners that the update notification starts. */
public final class NotificationStartTask extends AppTask {
	public NotificationStartTask() {
		// Priority 4, like ReloadTask and ReminderTask.
		super("Notification Start", 4);
	}

}
