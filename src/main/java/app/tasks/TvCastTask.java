package app.tasks;

/** Looks for the installed TV cast devices that answer; the result goes out as TV_CAST_DEVICE_STATE. */
public final class TvCastTask extends AppTask {

	public TvCastTask() {
		// Queued at priority 4, NORMAL in Priorities.
		super("TV cast device check", 4);
	}

}
