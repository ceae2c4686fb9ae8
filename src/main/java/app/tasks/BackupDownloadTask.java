package app.tasks;

/** Downloads the backup of the receiver. */
public final class BackupDownloadTask extends AppTask {
	public BackupDownloadTask() {
		// Priority 6, like SettingsDownloadTask and DownloadTask.
		super("Backup Download", 6);
	}

}
