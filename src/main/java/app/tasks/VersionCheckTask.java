package app.tasks;

import app.epg.TranslationMap;

/** Reads the published version of the app: whether an update is required or offered, and the messages to show. */
public final class VersionCheckTask extends AppTask {
	/**
	 * These stay false until the setters fill them.
	 */
	public boolean updateRequired;
	public boolean showNotification;
	public boolean showUpdateHint;
	/**
	 * These stay null until set. There is one message for each of the three flags above.
	 */
	public TranslationMap requiredMessage;
	public TranslationMap notificationMessage;
	public TranslationMap updateMessage;

	public VersionCheckTask() {
		// Priority 5 is LAST in Priorities.
		super("Version check", 5);
	}

	public boolean isUpdateRequired() {
		return this.updateRequired;
	}

	public void setUpdateRequired(boolean updateRequired) {
		this.updateRequired = updateRequired;
	}

	public boolean isShowNotification() {
		return this.showNotification;
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	public boolean isShowUpdateHint() {
		return this.showUpdateHint;
	}

	public void setShowUpdateHint(boolean showUpdateHint) {
		this.showUpdateHint = showUpdateHint;
	}

	public TranslationMap getRequiredMessage() {
		return this.requiredMessage;
	}

	public void setRequiredMessage(TranslationMap requiredMessage) {
		this.requiredMessage = requiredMessage;
	}

	public TranslationMap getNotificationMessage() {
		return this.notificationMessage;
	}

	public void setNotificationMessage(TranslationMap notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public TranslationMap getUpdateMessage() {
		return this.updateMessage;
	}

	public void setUpdateMessage(TranslationMap updateMessage) {
		this.updateMessage = updateMessage;
	}

}
