/*
 * Handles the outcome of starting a TV stream for a service. After the base task has run, execute
 * shows an error on failure. Then, whenever a service is set, it broadcasts a finished event and
 * may toast the event now playing on that service. The other fields are plain data exposed through
 * getters.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

public final class AndroidTvStreamTask extends AppTask {
	public final boolean showNowPlaying;
	public final ServiceEntry service;
	public final String title;
	public final String details;
	public final EpgEvent timer;

	public AndroidTvStreamTask(String name, ServiceEntry service, boolean showNowPlaying, String title, String details, EpgEvent timer) {
		super(name, 2);
		this.service = service;
		this.showNowPlaying = showNowPlaying;
		this.title = title;
		this.details = details;
		this.timer = timer;
	}

	@Override
	public void execute(Activity context) {
		// The error is shown but execution goes on, so the finished event below is still sent
		// after a failed stream.
		if (!this.isSuccess()) {
			EpgController.getOrCreateInstance(context).showError(context, context.getString(R.string.stream_androidtv_failed_title),
					context.getString(R.string.stream_androidtv_failed_msg), true);
		}

		if (this.service != null) {
			EpgController.getOrCreateInstance(context).runTask(this.service, "CONTROL_STREAM_ANDROIDTV_FINISHED");
			// This lookup runs even when showNowPlaying is false; the result is only used inside
			// the check below.
			EpgEvent currentEvent = EpgController.getOrCreateInstance(context).getDatabase().getNowPlayingEvent(service.getReference(), service.getName(), context.getString(R.string.no_details));

			if (this.showNowPlaying) {
				// No toast when no event is found or the event reports itself selected.
				if (currentEvent != null && !currentEvent.isSelected()) {
					String nowPlaying = context.getString(R.string.now_playing_androidtv) + ": " + currentEvent.getTitle();
					// In zap or extra mode the toast uses the event's name instead of its title.
					if (EpgController.getOrCreateInstance(context).isZapOrExtra()) {
						nowPlaying = context.getString(R.string.now_playing_androidtv) + ": " + currentEvent.getName();
					}
					AppTask.showToast(context, nowPlaying, -1);
				}
			}
		}
	}

	public String getTitle() {
		return this.title;
	}

	public String getDetails() {
		return this.details;
	}

	public EpgEvent getTimer() {
		return this.timer;
	}

	public ServiceEntry getService() {
		return this.service;
	}

}
