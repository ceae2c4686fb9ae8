package app.tasks;

/** Downloads the settings of the receiver. */
public final class SettingsDownloadTask extends AppTask {
	public SettingsDownloadTask() {
		// Priority 6, like BackupDownloadTask and DownloadTask.
		super("Settings Download", 6);
	}

}
