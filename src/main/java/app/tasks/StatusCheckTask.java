package app.tasks;

/** Checks that the receiver answers; the message is its status. */
public final class StatusCheckTask extends AppTask {
	public StatusCheckTask() {
		// Priority 2, like the other direct receiver commands.
		super("Status Check", 2);
	}

}
