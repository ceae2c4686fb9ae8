/*
 * Handles the outcome of starting a stream. On failure it shows an error with the connection's
 * current status message. On both outcomes it then broadcasts that stream control finished.
 */
package app.tasks;

import android.app.Activity;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.premium.R;

public final class StreamTask extends AppTask {
	public final boolean retry;
	public String error;
	public final String url;
	public final EpgEvent timer;

	public StreamTask(String name, String url, boolean live, String title, EpgEvent timer) {
		super(name, 2);
		this.url = url;
		// retry holds the live argument, and error starts out holding the title argument.
		this.retry = live;
		this.error = title;
		this.timer = timer;
	}

	@Override
	public void execute(Activity activity) {
		if (!this.isSuccess()) {
			EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.stream_failed),
					DreamEpgConnection.getInstance().getStatusMessage(), true);
		}

		// Sent on success and after a failure alike.
		EpgController.getOrCreateInstance(activity).runTask(null, "CONTROL_STREAM_FINISHED");
	}

	public EpgEvent getTimer() {
		return this.timer;
	}

	public String getUrl() {
		return this.url;
	}

	public String getError() {
		return this.error;
	}

	public boolean isRetry() {
		return this.retry;
	}

}
