package app.tasks;

/** Runs an action on the receiver. */
public final class ActionTask extends AppTask {
	public final String action;

	public ActionTask(String action) {
		// Priority 2, like StopTask and RemoteCommandTask.
		super("Action", 2);
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

}
