package app.tasks;

/**
 * Unnamed task built with a zero integer argument and no overrides.
 */
public final class StubTask extends AppTask {

	protected StubTask() {
		super(null, 0);
	}
	
}
