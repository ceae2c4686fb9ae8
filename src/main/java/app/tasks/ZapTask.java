/*
 * Follows up a channel switch. On failure it either offers to start a device in standby and
 * retries, or shows an error. On success it broadcasts active service info and may toast the
 * current event. Non-silent failures and all successes send the active service event, while silent
 * failures send nothing.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

public final class ZapTask extends AppTask {
	public final ServiceEntry service;
	/**
	 * Set once the user accepts the standby prompt, so a retry that fails again with standby shows
	 * the plain error instead of prompting again.
	 */
	public boolean confirmed = false;
	public final boolean showInfo;
	public final boolean silent;

	public ZapTask(ServiceEntry service) {
		this("Zap", 4, service, true);
	}

	public ZapTask(String name, int refresh, ServiceEntry service, boolean showProgress) {
		this(name, refresh, service, showProgress, false);
	}

	public ZapTask(String name, int refresh, ServiceEntry service, boolean showProgress, boolean silent) {
		super(name, refresh);
		this.service = service;
		this.showInfo = showProgress;
		this.silent = silent;
	}

	@Override
	public void execute(Activity activity) {
		if (!this.isSuccess()) {
			if (!this.silent) {
				// Case-insensitive match on "standby" anywhere in the error text; a null message
				// goes straight to the generic error.
				if (this.errorMessage != null && this.errorMessage.toLowerCase().contains("standby") && !this.confirmed) {
					AlertDialog.Builder b = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());
					b.setTitle(R.string.start_device);
					b.setMessage(R.string.standby_msg);

					b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same instance is requeued, so its fields, including confirmed,
							// carry over into the retry.
							confirmed = true;
							TaskManager.getInstance(activity).addTask(ZapTask.this);
						}
					});

					b.setNegativeButton(R.string.cancel, null);
					Dialog d = b.create();
					// If showing fails, the error is ignored and there is neither a prompt nor a
					// retry.
					try {
						d.show();
					} catch (Exception e) {
					}
				} else {
					EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.zap_failed),
							DreamEpgConnection.getInstance().getStatusMessage(), false);
				}
				EpgController.getOrCreateInstance(activity).runTask(service, "ACTIVE_SERVICE_INFORMATION");
			}
		} else {
			EpgController.getOrCreateInstance(activity).runTask(service, "ACTIVE_SERVICE_INFORMATION");

			// Now playing info
			if (this.showInfo) {
				EpgEvent currentEvent = EpgController.getOrCreateInstance(activity).getDatabase().getNowPlayingEvent(service.getReference(), service.getName(), activity.getString(R.string.no_details));

				// A missing title or the literal title "*****" suppresses the toast.
				if (currentEvent != null && !currentEvent.isSelected() && currentEvent.getTitle() != null && !currentEvent.getTitle().equals("*****")) {
					if (!EpgController.getOrCreateInstance(activity).isStreamingDisabled()) {
						String nowPlaying = activity.getString(R.string.now_playing_string) + ": " + currentEvent.getTitle();
						// In zap mode the toast is skipped even though its text was already built.
						if (EpgController.getOrCreateInstance(activity).isZapEnabled()) {
							// Do nothing
						} else {
							AppTask.showToast(activity, nowPlaying, -1);
						}
					}
				}
			}
		}
	}

	public ServiceEntry getService() {
		return this.service;
	}

	public boolean isConfirmed() {
		return this.confirmed;
	}

}
