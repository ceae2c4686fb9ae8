/*
 * Free-space check task with a fixed name and no behavior here.
 */
package app.tasks;

public final class FreeSpaceCheckTask extends AppTask {

	public FreeSpaceCheckTask() {
		super("FreeSpaceCheck", 4);
	}

}
