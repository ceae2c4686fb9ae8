/*
 * Bundles a notification builder, an id and a text with a task name and type; the class itself
 * only stores them and returns them through getters.
 */
package app.tasks;

import androidx.core.app.NotificationCompat;

public final class NotificationTask extends AppTask {
	public final String text;
	public final NotificationCompat.Builder builder;
	public final int notificationId;

	public NotificationTask(String name, int type, String text, NotificationCompat.Builder builder, int notificationId) {
		super(name, type);
		this.text = text;
		this.builder = builder;
		this.notificationId = notificationId;
	}

	public NotificationCompat.Builder getBuilder() {
		return this.builder;
	}

	public int getNotificationId() {
		return this.notificationId;
	}

	public String getText() {
		return this.text;
	}

}
