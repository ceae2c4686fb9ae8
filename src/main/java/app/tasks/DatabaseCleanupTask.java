package app.tasks;

import java.util.Date;

/** Deletes the events of a time range from the EPG store and/or compacts the store. */
public final class DatabaseCleanupTask extends AppTask {
	public final boolean deleteEvents;
	/**
	 * The Date objects are kept as given, not copied, so changing them later changes the task's
	 * range.
	 */
	public final Date start;
	public final Date end;
	public final boolean compact;

	public DatabaseCleanupTask(boolean deleteEvents, Date start, Date end, boolean compact) {
		// Priority 5, like the other EPG store tasks.
		super("Database Cleanup", 5);
		this.deleteEvents = deleteEvents;
		this.start = start;
		this.end = end;
		this.compact = compact;
	}

	public boolean isDeleteEvents() {
		return this.deleteEvents;
	}

	public Date getStart() {
		return this.start;
	}

	public Date getEnd() {
		return this.end;
	}

	public boolean isCompact() {
		return this.compact;
	}

}
