/*
 * Unnamed task whose execute override does nothing.
 */
package app.tasks;

import android.app.Activity;

public final class NullTask extends AppTask {

	protected NullTask() {
		super(null, 0);
	}
	
	@Override
	public void execute(Activity ui) {
	}

}
