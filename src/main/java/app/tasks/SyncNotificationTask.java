package app.tasks;

/** Shows the notification of a running synchronisation. */
public final class SyncNotificationTask extends AppTask {
	public SyncNotificationTask() {
		// Queued at priority 4, NORMAL in Priorities.
		super("Sync Notification", 4);
	}

}
