/*
 * Task for the movie link step. Its execute fires the timer finish and refresh events only when
 * notify is set. The four-argument constructor takes notify from its last parameter, and the
 * three-argument one leaves it false.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.timer.TimerFragment;

public final class MovieLinkTask extends AppTask {
	public boolean active;
	public boolean refresh;
	public String link;
	public String error;
	public boolean notify;

	public MovieLinkTask(int refresh, boolean active, boolean notify, boolean refresh2) {
		super("Movie Link", refresh);
		this.active = active;
		// Assignment goes by position, not by name: refresh gets the notify argument and notify
		// gets refresh2.
		this.refresh = notify;
		this.notify = refresh2;
	}

	public MovieLinkTask(String name, boolean active, String link) {
		super(name, 4);
		// This constructor always sets active to true and stores its own active argument in
		// refresh.
		this.active = true;
		this.refresh = active;
		this.error = null;
		this.link = link;
	}

	@Override
	public void execute(Activity activity) {
		if (!this.notify) {
			return;
		}

		EpgController.getOrCreateInstance(activity).runTask("Timer", "DATA_UPDATE_FINISH_OTHER");
		EpgController.getOrCreateInstance(activity).runTask(TimerFragment.class.toString(), "REFRESH_FINISHED");
	}

	public String getLink() {
		return this.link;
	}

	public String getError() {
		return this.error;
	}

	public boolean isRefresh() {
		return this.refresh;
	}

	public boolean isActive() {
		return this.active;
	}

}
