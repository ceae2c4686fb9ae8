package app.tasks;

import app.model2.EpgEvent;

/** Stores a reminder for an event. */
public final class ReminderTask extends AppTask {
	public final EpgEvent reminder;

	public ReminderTask(EpgEvent reminder) {
		// Priority 4, like ReloadTask and MovieRefreshTask.
		super("Reminder", 4);
		this.reminder = reminder;
	}

	public EpgEvent getReminder() {
		return this.reminder;
	}

}
