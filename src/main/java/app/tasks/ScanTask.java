/*
 * Scan task storing its own type, separate from the fixed integer given to the base; execute does
 * nothing.
 */
package app.tasks;

import android.app.Activity;

public final class ScanTask extends AppTask {
	public final int type;

	public ScanTask(String name, int type) {
		super(name, 5);
		this.type = type;
	}

	@Override
	public void execute(Activity activity) {
	}

	public int getType() {
		return this.type;
	}

}
