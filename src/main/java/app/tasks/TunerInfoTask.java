package app.tasks;

/** Reads the tuner information of the receiver; the result goes out as TUNER_INFO. */
public final class TunerInfoTask extends AppTask {
	public TunerInfoTask() {
		// Queued at priority 4, NORMAL in Priorities.
		super("Tuner Info", 4);
	}

}
