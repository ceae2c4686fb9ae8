/*
 * Named task with no behavior of its own beyond its constructor arguments.
 */
package app.tasks;

public final class ActiveServiceInfoTask extends AppTask {

	public ActiveServiceInfoTask(int refresh) {
		super("Active service info", refresh);
	}

}
