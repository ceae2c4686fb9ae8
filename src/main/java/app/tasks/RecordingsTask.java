/*
 * Task for loading recordings at a location; after the background step it sends the recordings
 * finish event. The first constructor only reorders its arguments and delegates to the second.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;

public final class RecordingsTask extends AppTask {
	public final String name;
	public final boolean hidden;
	public boolean enabled;

	public RecordingsTask(String location, int type, String content, boolean checkForAutotimer) {
		this(type, location, content, checkForAutotimer);
	}

	public RecordingsTask(int type, String location, String content, boolean checkForAutotimer) {
		super(location, type);
		this.name = content;
		// enabled keeps the checkForAutotimer argument, and hidden is always false.
		this.enabled = checkForAutotimer;
		this.hidden = false;
	}

	@Override
	public void doAfterBackground(Context context) {
		EpgController.getOrCreateInstance(context).runTask("Aufnahmen", "DATA_UPDATE_FINISH_OTHER");
	}

	public String getName() {
		return this.name;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

}
