package app.tasks;

/**
 * Signal task with a fixed name and no behavior of its own.
 */
public final class SignalTask extends AppTask {

	public SignalTask() {
		super("Signal", 4);
	}

}
