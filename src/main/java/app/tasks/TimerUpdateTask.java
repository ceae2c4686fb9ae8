/*
 * Refreshes timers and announces the result. A full update broadcasts timer data availability on
 * success, while a partial one sends the timer finish and refresh events. A task built for one
 * timer also reports that timer as updated.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.SnackbarMessage;
import app.timer.TimerFragment;

import de.zenrotec.dreamepg.premium.R;

public final class TimerUpdateTask extends AppTask {
	public boolean fullUpdate;
	public EpgEvent timer;
	public boolean showSnackbar;

	public TimerUpdateTask(int refresh) {
		super("Timer Update", refresh);
		this.fullUpdate = false;
	}

	/**
	 * The single-timer constructor fixes the integer to 4 and leaves showSnackbar false.
	 */
	public TimerUpdateTask(EpgEvent timer) {
		super("Timer Update", 4);
		this.fullUpdate = false;
		this.timer = timer;
	}

	public TimerUpdateTask(int refresh, boolean fullUpdate, boolean showSnackbar) {
		super("Timer Update", refresh);
		this.fullUpdate = fullUpdate;
		this.showSnackbar = showSnackbar;
	}

	@Override
	public void doAfterBackground(Context context) {
		if (this.fullUpdate) {
			// A failed full update sends nothing, not even the finish events of the partial
			// branch.
			if (this.isSuccess()) {
				EpgController.getOrCreateInstance(context).runTask(null, "TIMER_DATA_AVAILABLE");
				if (this.showSnackbar)
					EpgController.getOrCreateInstance(context).runTask(new SnackbarMessage(
							context.getString(R.string.timer_list_updated), context.getString(R.string.snackbar_action_timer),
							"SNACKBAR_ACTION_TIMER"), "SHOW_SNACKBAR");

			}
		} else {
			EpgController.getOrCreateInstance(context).runTask("Timer", "DATA_UPDATE_FINISH_OTHER");
			EpgController.getOrCreateInstance(context).runTask(TimerFragment.class.toString(), "REFRESH_FINISHED");
		}

		if (this.timer != null) {
			// The timer is looked up again through findTimer, and the lookup result is sent rather
			// than the stored object.
			EpgController.getOrCreateInstance(context).runTask(EpgController.getOrCreateInstance(context).findTimer(timer), "TIMER_UPDATED");
		}
	}
}
