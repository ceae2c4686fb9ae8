/*
 * Closes a data update run. After the background step it releases wake locks, clears the updating
 * flag and broadcasts completion. It may then send a power-state change, switch the active profile
 * and reschedule timer alarms.
 */
package app.tasks;

import android.content.Context;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.BackgroundService;

public final class DataUpdateFinishedTask extends AppTask {
	public final boolean stopBackground;
	public final int refreshIndex;
	
	public DataUpdateFinishedTask(String name, int type, boolean stopBackground, int refreshIndex) {
		super(name, type);
		this.stopBackground = stopBackground;
		this.refreshIndex = refreshIndex;
	}

	@Override
	public void doAfterBackground(Context context) {
		EpgController.log("doAfterTask DataUpdateFinishedTask", false, false, false);
		EpgController.getOrCreateInstance(context).releaseWakeLocks();
		
		// The flag is cleared before the completion event, so anything reacting to that event
		// already sees the update as over.
		BackgroundService.updating = false;
		EpgController.getOrCreateInstance(context).runTask("", "DATA_UPDATE_FINISHED");
		if (this.stopBackground) {
			DreamEpgConnection.getInstance().setPowerState(6);
		}
		// A negative refreshIndex means no profile switch, and zap mode also suppresses it.
		if (this.refreshIndex >= 0 && !EpgController.getOrCreateInstance(context).isZapEnabled()) {
			PreferencesManager.init(context).setActiveProfileId(this.refreshIndex);
		}
		// Alarm update errors are logged and swallowed, so they cannot escape after the flags
		// above are already reset.
		try {
			EpgController.getOrCreateInstance(context).updateTimerAlarms(null);
		} catch (Exception e) {
			EpgController.log("Exception DataUpdateFinishedTask: " + e.getMessage(), false, false, false);
		}
	}

}
