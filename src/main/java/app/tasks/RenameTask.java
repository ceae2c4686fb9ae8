/*
 * Carries a rename request and, after the base task runs, shows an alert with the task's error
 * message when it failed. index is always 0 and extra always null.
 */
package app.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

public final class RenameTask extends AppTask {
	public final int index;
	public final String folder;
	public final String name;
	public final String newName;
	public final String extra;
	public final boolean enabled;

	public RenameTask(String oldName, String link, String newName, boolean activate) {
		super("Rename", 2);
		this.name = oldName;
		this.newName = newName;
		this.enabled = activate;
		this.folder = link;
		this.index = 0;
		this.extra = null;
	}

	@Override
	public void execute(Activity ui) {
		// Success gives no feedback here; only failure is reported.
		if (!this.isSuccess()) {
			AppTask.showAlert(ui, ui.getString(R.string.bq_editor_na_title),
					ui.getString(R.string.bq_editor_na_msg), this.errorMessage);
		}
	}

	public int getIndex() {
		return this.index;
	}

	public String getFolder() {
		return this.folder;
	}

	public String getName() {
		return this.name;
	}

	public String getNewName() {
		return this.newName;
	}

	public String getExtra() {
		return this.extra;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

}
