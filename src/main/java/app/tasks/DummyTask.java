/*
 * Unnamed task whose execute override does nothing.
 */
package app.tasks;

import android.app.Activity;

public final class DummyTask extends AppTask {

	protected DummyTask() {
		super(null, 0);
	}
	
	@Override
	public void execute(Activity ui) {
	}

}
