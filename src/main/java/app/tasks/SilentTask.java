/*
 * Unnamed task whose execute override does nothing.
 */
package app.tasks;

import android.app.Activity;

public final class SilentTask extends AppTask {

	protected SilentTask() {
		super(null, 0);
	}
	
	@Override
	public void execute(Activity ui) {
	}

}
