package app.tasks;

/** Downloads a file from the receiver into a folder of the phone (run by the DownloadService). */
public final class DownloadTask extends AppTask {
	public final String fileName;
	public final String directory;
	/**
	 * The name, file name and directory are separate, so the task name need not match the file.
	 */
	public final String url;
	public final long size;

	public DownloadTask(String name, String fileName, String directory, String url, long size) {
		// Priority 6, like the backup and settings downloads.
		super(name, 6);
		this.fileName = fileName;
		this.directory = directory;
		this.url = url;
		this.size = size;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getDirectory() {
		return this.directory;
	}

	public String getUrl() {
		return this.url;
	}

	public long getSize() {
		return this.size;
	}

}
