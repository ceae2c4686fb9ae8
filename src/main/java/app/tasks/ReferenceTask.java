/*
 * Named task holding one reference string, returned by getName.
 */
package app.tasks;

public final class ReferenceTask extends AppTask {
	public final String name;

	public ReferenceTask(String name, String ref) {
		super(name, 4);
		this.name = ref;
	}

	public String getName() {
		return this.name;
	}

}
