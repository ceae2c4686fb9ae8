/*
 * Placeholder task built with no name and a zero integer argument.
 */
package app.tasks;

public final class BlankTask extends AppTask {

	protected BlankTask() {
		super(null, 0);
	}
}
