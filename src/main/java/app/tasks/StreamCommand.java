package app.tasks;

import android.app.Activity;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import de.zenrotec.dreamepg.premium.R;

/** Streams a service of the receiver to the phone (after zapping, or on a free tuner). */
public final class StreamCommand extends AppTask {
	public final ServiceEntry service;
	public final boolean transcode;
	public final boolean recordingChecked;
	public final EpgEvent event;
	/**
	 * Kept apart from the activity execute receives; execute uses its own parameter, not this
	 * field.
	 */
	public final Activity activity;

	public StreamCommand(String name, ServiceEntry service, boolean transcode, boolean recordingChecked) {
		// This form leaves event and activity null.
		this(name, service, transcode, recordingChecked, null, null);
	}

	public StreamCommand(String name, ServiceEntry service, boolean transcode, boolean recordingChecked, EpgEvent event, Activity activity) {
		super(name, 2);
		this.service = service;
		this.transcode = transcode;
		this.recordingChecked = recordingChecked;
		this.event = event;
		this.activity = activity;
	}

	@Override
	public void execute(Activity activity) {
		// Only a failure shows an error, with the connection's current status message.
		if (!this.isSuccess()) {
			EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.stream_failed),
					DreamEpgConnection.getInstance().getStatusMessage(), true);
		}

		// Runs on success and on failure alike, after any error is shown.
		EpgController.getOrCreateInstance(activity).runTask(null, "CONTROL_STREAM_FINISHED");
	}

	public ServiceEntry getService() {
		return this.service;
	}

	public boolean isTranscode() {
		return this.transcode;
	}

	public boolean isRecordingChecked() {
		return this.recordingChecked;
	}

	public EpgEvent getEvent() {
		return this.event;
	}

	public Activity getActivity() {
		return this.activity;
	}

}
