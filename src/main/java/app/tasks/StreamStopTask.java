package app.tasks;

/** Stops a stream the receiver serves. */
public final class StreamStopTask extends AppTask {
	public final String streamId;

	public StreamStopTask(String streamId) {
		// Priority 2, like StopTask.
		super("Stream Stop", 2);
		this.streamId = streamId;
	}

	public String getStreamId() {
		return this.streamId;
	}

}
