package app.tasks;

/** Sends a command with a parameter to the receiver's web interface. */
public final class RemoteCommandTask extends AppTask {
	public final String command;
	public final String parameter;

	public RemoteCommandTask(String command, String parameter) {
		// A fixed name and priority 2; the command and parameter are passed on as given.
		super("Remote Command", 2);
		this.command = command;
		this.parameter = parameter;
	}

	public String getCommand() {
		return this.command;
	}

	public String getParameter() {
		return this.parameter;
	}

}
