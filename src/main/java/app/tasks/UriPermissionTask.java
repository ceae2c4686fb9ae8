package app.tasks;

import android.net.Uri;

/** Downloads a recording into the document the user picked (a content URI the app holds the permission for). */
public final class UriPermissionTask extends AppTask {
	public final String fileName;
	public final String url;
	public final Uri targetUri;

	public UriPermissionTask(String fileName, String url, Uri targetUri) {
		// The file name doubles as the task name. Priority 6 is BACKGROUND_MOVE in Priorities.
		super(fileName, 6);
		this.fileName = fileName;
		this.url = url;
		this.targetUri = targetUri;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getUrl() {
		return this.url;
	}

	public Uri getTargetUri() {
		return this.targetUri;
	}

	/** The document is written as the data comes, without a known length. */
	public long getSize() {
		return 0L;
	}

	public String getDirectory() {
		// There is no directory, because the target is the picked document URI.
		return null;
	}

}
