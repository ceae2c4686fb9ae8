/*
 * Holds screenshot flags and a position, all exposed through getters.
 */
package app.tasks;

public final class ScreenshotTask extends AppTask {
	public final boolean visible;
	public final boolean saved;
	public int position;

	/**
	 * position takes the confirmed argument, visible takes pos and saved takes result.
	 */
	public ScreenshotTask(int confirmed, boolean pos, boolean result) {
		super("Screenshot", 4);
		this.position = confirmed;
		this.visible = pos;
		this.saved = result;
	}

	public int getPosition() {
		return this.position;
	}

	public boolean isSaved() {
		return this.saved;
	}

	public boolean isVisible() {
		return this.visible;
	}

}
