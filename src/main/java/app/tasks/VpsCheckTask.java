package app.tasks;

/**
 * VPS check task with a fixed name and no behavior of its own.
 */
public final class VpsCheckTask extends AppTask {

	public VpsCheckTask() {
		super("VPS check", 3);
	}

}
