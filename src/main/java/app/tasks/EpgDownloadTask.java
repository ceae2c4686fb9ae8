package app.tasks;

/** Downloads the XMLTV EPG of the EPG source and saves its events. */
public final class EpgDownloadTask extends AppTask {
	public EpgDownloadTask() {
		// Priority 5, like the other EPG store tasks.
		super("Epg Download", 5);
	}

}
