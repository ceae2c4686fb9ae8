/*
 * Named task that forwards both constructor arguments unchanged to the base class.
 */
package app.tasks;

public final class GenericTask extends AppTask {

	public GenericTask(String name, int action) {
		super(name, action);
	}

}
