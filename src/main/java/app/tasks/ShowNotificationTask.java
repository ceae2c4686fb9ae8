/*
 * Task of type 5 that only carries the settings for one notification: the prepared builder, its
 * id, the bouquet item, and the ongoing, auto-cancel and silent flags. It adds no behaviour of its
 * own.
 */
package app.tasks;

import androidx.core.app.NotificationCompat;

import app.model2.ServiceBouquet;

public final class ShowNotificationTask extends AppTask {
    public final ServiceBouquet item;
    public final NotificationCompat.Builder builder;
    public final int id;
    public final boolean ongoing;
    public final boolean silent;
    public final boolean autoCancel;

    /**
     * The flags arrive in the order ongoing, auto-cancel, silent. Swapping the last two booleans
     * at a call site would swap auto-cancel and silent.
     */
    public ShowNotificationTask(String name, ServiceBouquet item, boolean isOngoing, boolean isAutoCancel, boolean isSilent,
                                NotificationCompat.Builder builder, int id) {
        super(name, 5);
        this.item = item;
        this.ongoing = isOngoing;
        this.silent = isSilent;
        this.builder = builder;
        this.id = id;
        this.autoCancel = isAutoCancel;
    }

    public final ServiceBouquet getItem() {
        return this.item;
    }

    public final NotificationCompat.Builder getBuilder() {
        return this.builder;
    }

    public final int getId() {
        return this.id;
    }

    public final boolean getSilent() {
        return this.silent;
    }

    public final boolean getOngoing() {
        return this.ongoing;
    }

    public final boolean getAutoCancel() {
        return this.autoCancel;
    }
}
