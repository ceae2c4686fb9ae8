/*
 * Unnamed task whose execute override does nothing.
 */
package app.tasks;

import android.app.Activity;

public final class NoOpTask extends AppTask {

	protected NoOpTask() {
		super(null, 0);
	}
	
	@Override
	public void execute(Activity ui) {
	}

}
