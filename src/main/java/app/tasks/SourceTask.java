/*
 * Named task pairing a source string with a destination string, both read-only after construction.
 */
package app.tasks;

public final class SourceTask extends AppTask {
	public final String source;
	public final String dest;

	public SourceTask(String name, String source, String dest) {
		super(name, 4);
		this.source = source;
		this.dest = dest;
	}

	public String getDest() {
		return this.dest;
	}

	public String getSource() {
		return this.source;
	}

}
