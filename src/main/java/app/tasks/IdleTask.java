/*
 * Unnamed task built with a zero integer argument and nothing else.
 */
package app.tasks;

public final class IdleTask extends AppTask {

	protected IdleTask() {
		super(null, 0);
	}

}
