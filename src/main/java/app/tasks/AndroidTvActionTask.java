package app.tasks;

/** Sends a player action (with an optional value) to the Android TV device the stream is cast to. */
public final class AndroidTvActionTask extends AppTask {
	public final String action;
	/**
	 * Boxed, so null means the action goes without a value.
	 */
	public final Integer value;
	public final String address;

	public AndroidTvActionTask(String name, String action, Integer value, String address) {
		// Priority 2, like the other player commands.
		super(name, 2);
		this.action = action;
		this.value = value;
		this.address = address;
	}

	public String getAction() {
		return this.action;
	}

	public Integer getValue() {
		return this.value;
	}

	public String getAddress() {
		return this.address;
	}

}
