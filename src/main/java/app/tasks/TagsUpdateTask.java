package app.tasks;

/** Reloads the tags of the receiver. */
public final class TagsUpdateTask extends AppTask {

	/**
	 * The caller picks both the task name and its queueing priority.
	 */
	public TagsUpdateTask(String name, int priority) {
		super(name, priority);
	}

}
