/*
 * Holds the paths and activity for an import. The short constructor leaves file null and done
 * false; the long one sets every field and lets the caller choose the base integer.
 */
package app.tasks;

import android.app.Activity;

import java.io.File;

public final class ImportTask extends AppTask {
	public final String sourcePath;
	public final String targetPath;
	/**
	 * Unlike the paths, file and done are not final, so they can be set after construction.
	 */
	public File file;
	public final Activity activity;
	public boolean done;

	public ImportTask(String msg, String sourcePath, String targetPath, Activity activity) {
		super(msg, 3);
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.activity = activity;
	}

	public ImportTask(String msg, int refreshType, String sourcePath, String targetPath, Activity activity, File file, boolean done) {
		super(msg, refreshType);
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.file = file;
		this.activity = activity;
		this.done = done;
	}

	public Activity getActivity() {
		return this.activity;
	}

	public boolean isDone() {
		return this.done;
	}

}
