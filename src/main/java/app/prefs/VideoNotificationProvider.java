/*
 * Supplies the content of a playback notification: tapping it reopens the given activity class on
 * the stream URI, and the icon, title and text come from the static VideoActivity.currentEvent.
 * That field is read on every call, so the notification shows whichever event is current when it
 * is rebuilt. When no event is set, the title and text are empty and the icon comes from a picon
 * lookup for an empty reference.
 */
package app.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.EpgController;
import app.model2.EpgEvent;
import notification.MediaNotificationBuilder.NotificationProvider;
import app.player.NotificationContext;
import de.zenrotec.dreamepg.VideoActivity;

public final class VideoNotificationProvider implements NotificationProvider {
    public final Class<?> activityClass;
    public final Context context;
    public final String uri;
    public VideoNotificationProvider(Context context, String uri, Class<?> activityClass) {
        this.context = context;
        this.uri = uri;
        this.activityClass = activityClass;
    }

    @Override
    @Nullable
    public PendingIntent getContentIntent() {
        Intent intent = new Intent(this.context, this.activityClass);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(this.uri), "video/*");
        intent.putExtra("WINDOW_CLOSE", true);
        // Android 12 (API 31) and later require a mutability flag, so FLAG_IMMUTABLE is set there;
        // older releases get no flags.
        return PendingIntent.getActivity(this.context, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    @Override
    @Nullable
    public Bitmap getLargeIcon(@NonNull NotificationContext notificationContext) {
        EpgEvent currentEvent = VideoActivity.currentEvent;
        String ref;
        if (currentEvent != null) {
            ref = currentEvent.getReference();
        } else {
            ref = "";
        }
        // ref is null only when the event's getReference returns null, and then no icon is shown.
        if (ref != null) {
            return EpgController.getInstance().getPicon(ref, false);
        }
        return null;
    }

    @Override
    @NonNull
    public CharSequence getContentTitle(@NonNull NotificationContext notificationContext) {
        EpgEvent currentEvent = VideoActivity.currentEvent;
        return currentEvent != null ? currentEvent.getName() : "";
    }

    @Override
    @Nullable
    public CharSequence getContentText(@NonNull NotificationContext notificationContext) {
        EpgEvent currentEvent = VideoActivity.currentEvent;
        return currentEvent != null ? currentEvent.getTitle() : "";
    }

    /**
     * Holds no resources, so a dismissed notification needs no cleanup.
     */
    @Override
    public void onDismiss() {
    }

}
