package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.Player;

import app.player.NotificationContext;

import java.util.ArrayList;

/**
 * The media notification of a player, with its transport actions: previous, rewind, play/pause, fast forward, next
 * and stop. The texts and the picture come from a {@link NotificationProvider}; the actions go to the player (play and
 * pause to the {@link NotificationContext}, the seek actions to the player as an ExoPlayer {@link Player}, as
 * ExoPlayer's own notification manager sends them). The public settings take effect on {@link #invalidate()}.
 */
public final class MediaNotificationBuilder {

    /** The texts, picture and click target of the notification. */
    public interface NotificationProvider {
        @Nullable
        PendingIntent getContentIntent();

        @Nullable
        Bitmap getLargeIcon(@NonNull NotificationContext notificationContext);

        @NonNull
        CharSequence getContentTitle(@NonNull NotificationContext notificationContext);

        @Nullable
        CharSequence getContentText(@NonNull NotificationContext notificationContext);

        /**
         * Called only when the user swipes the notification away (ACTION_DISMISS), not when the
         * app cancels it.
         */
        void onDismiss();
    }

    /** Told when the notification is posted or taken down. */
    public interface StateListener {
        /**
         * ongoing is the player's playing state at the time of posting, as set by setOngoing in
         * build.
         */
        default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        }

        default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
        }
    }

    /** Told of each action of the notification after the player carried it out. */
    public interface ActionListener {
        /**
         * Called after the player carried out the action and before the notification is rebuilt.
         * It is never called for ACTION_DISMISS.
         */
        default void onAction(NotificationContext player, String action) {
        }
    }

    /**
     * Each string serves as both the broadcast action and, through its hashCode, the PendingIntent
     * request code, so they must stay distinct.
     */
    public static final String ACTION_PLAY = "de.zenrotec.dreamepg.notification.PLAY";
    public static final String ACTION_PAUSE = "de.zenrotec.dreamepg.notification.PAUSE";
    public static final String ACTION_PREVIOUS = "de.zenrotec.dreamepg.notification.PREVIOUS";
    public static final String ACTION_NEXT = "de.zenrotec.dreamepg.notification.NEXT";
    public static final String ACTION_REWIND = "de.zenrotec.dreamepg.notification.REWIND";
    public static final String ACTION_FAST_FORWARD = "de.zenrotec.dreamepg.notification.FAST_FORWARD";
    public static final String ACTION_STOP = "de.zenrotec.dreamepg.notification.STOP";
    public static final String ACTION_DISMISS = "de.zenrotec.dreamepg.notification.DISMISS";

    public final Context context;
    public final String channelId;
    public final int notificationId;
    public final NotificationProvider provider;
    @Nullable
    public final StateListener stateListener;
    @Nullable
    public final ActionListener actionListener;
    public final int smallIcon;
    public final int playIcon;
    public final int pauseIcon;
    public final int stopIcon;
    public final int rewindIcon;
    public final int fastForwardIcon;
    public final int previousIcon;
    public final int nextIcon;

    /**
     * All use* flags start false, so a new builder shows no actions until they are set.
     */
    public int priority = NotificationCompat.PRIORITY_LOW;
    public boolean useNextAction;
    public boolean usePreviousAction;
    public boolean useRewindAction;
    public boolean useFastForwardAction;
    public boolean usePlayPauseActions;
    public boolean useStopAction;
    public boolean useChronometer;
    public boolean colorized;
    public boolean showWhen = true;

    @Nullable
    public NotificationContext player;
    /**
     * True between the first post and cancel. The action receiver is registered for exactly that
     * span.
     */
    public boolean posted;
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent.getAction());
        }
    };

    public MediaNotificationBuilder(Context context, String channelId, int notificationId, NotificationProvider provider,
                                    @Nullable StateListener stateListener, @Nullable ActionListener actionListener,
                                    int smallIcon, int playIcon, int pauseIcon, int stopIcon, int rewindIcon,
                                    int fastForwardIcon, int previousIcon, int nextIcon) {
        // The application context is used so that the receiver and the pending intents don't hold
        // on to the caller's activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.provider = provider;
        this.stateListener = stateListener;
        this.actionListener = actionListener;
        this.smallIcon = smallIcon;
        this.playIcon = playIcon;
        this.pauseIcon = pauseIcon;
        this.stopIcon = stopIcon;
        this.rewindIcon = rewindIcon;
        this.fastForwardIcon = fastForwardIcon;
        this.previousIcon = previousIcon;
        this.nextIcon = nextIcon;
    }

    /** Shows the notification for this player, or takes it down (null). */
    public void setPlayer(@Nullable NotificationContext player) {
        // Setting the same player again does nothing; call invalidate to rebuild.
        if (this.player == player) {
            return;
        }
        this.player = player;
        if (player == null) {
            cancel(false);
        } else {
            invalidate();
        }
    }

    /** Builds and posts the notification again, with the current settings and player state. */
    public void invalidate() {
        if (player == null) {
            return;
        }
        // Registered only once per post/cancel cycle, to match the single unregister in cancel.
        if (!posted) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{ACTION_PLAY, ACTION_PAUSE, ACTION_PREVIOUS, ACTION_NEXT, ACTION_REWIND,
                    ACTION_FAST_FORWARD, ACTION_STOP, ACTION_DISMISS}) {
                filter.addAction(action);
            }
            // RECEIVER_NOT_EXPORTED exists from API 33 on; the action intents are limited to this
            // package by setPackage in either case.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(actionReceiver, filter);
            }
        }
        Notification notification = build(player);
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        posted = true;
        if (stateListener != null) {
            stateListener.onNotificationPosted(notificationId, notification, player.isPlaying());
        }
    }

    public Notification build(NotificationContext player) {
        boolean playing = player.isPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(provider.getContentTitle(player))
                .setContentText(provider.getContentText(player))
                .setLargeIcon(provider.getLargeIcon(player))
                .setContentIntent(provider.getContentIntent())
                .setDeleteIntent(actionIntent(ACTION_DISMISS))
                .setPriority(priority)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setColorized(colorized)
                .setShowWhen(showWhen && useChronometer && playing)
                .setUsesChronometer(useChronometer && playing);
        if (useChronometer && playing && player instanceof Player) {
            // The chronometer counts from "when", so now minus the position shows the playback
            // time. For example, a position of 90000 ms starts it at 1:30. A negative position
            // counts as 0.
            builder.setWhen(System.currentTimeMillis() - Math.max(0, ((Player) player).getCurrentPosition()));
        }

        // Only play/pause goes into the compact view. Its index is its place among the actions
        // added before it; with previous and rewind on, it is 2.
        ArrayList<Integer> compact = new ArrayList<>();
        int index = 0;
        if (usePreviousAction) {
            builder.addAction(previousIcon, "Previous", actionIntent(ACTION_PREVIOUS));
            index++;
        }
        if (useRewindAction) {
            builder.addAction(rewindIcon, "Rewind", actionIntent(ACTION_REWIND));
            index++;
        }
        if (usePlayPauseActions) {
            if (playing) {
                builder.addAction(pauseIcon, "Pause", actionIntent(ACTION_PAUSE));
            } else {
                builder.addAction(playIcon, "Play", actionIntent(ACTION_PLAY));
            }
            compact.add(index++);
        }
        if (useFastForwardAction) {
            builder.addAction(fastForwardIcon, "Fast forward", actionIntent(ACTION_FAST_FORWARD));
            index++;
        }
        if (useNextAction) {
            builder.addAction(nextIcon, "Next", actionIntent(ACTION_NEXT));
            index++;
        }
        if (useStopAction) {
            // Stop is the last action, so index is not advanced after it.
            builder.addAction(stopIcon, "Stop", actionIntent(ACTION_STOP));
        }
        int[] compactIndexes = new int[compact.size()];
        for (int i = 0; i < compactIndexes.length; i++) {
            compactIndexes[i] = compact.get(i);
        }
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(compactIndexes));
        return builder.build();
    }

    public PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Android 12 and later require a mutability flag; FLAG_IMMUTABLE exists from API 23 on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // One request code per action. FLAG_UPDATE_CURRENT reuses the existing PendingIntent for
        // the same action.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, flags);
    }

    public void onAction(String action) {
        NotificationContext player = this.player;
        if (player == null || action == null) {
            return;
        }
        // A swipe-away takes the notification down and tells the provider. It neither tells
        // actionListener nor rebuilds.
        if (ACTION_DISMISS.equals(action)) {
            cancel(true);
            return;
        }
        if (ACTION_PLAY.equals(action)) {
            player.start();
        } else if (ACTION_PAUSE.equals(action)) {
            player.pause();
        } else if (player instanceof Player) {
            Player seekable = (Player) player;
            if (ACTION_PREVIOUS.equals(action)) {
                seekable.seekToPrevious();
            } else if (ACTION_NEXT.equals(action)) {
                seekable.seekToNext();
            } else if (ACTION_REWIND.equals(action)) {
                seekable.seekBack();
            } else if (ACTION_FAST_FORWARD.equals(action)) {
                seekable.seekForward();
            } else if (ACTION_STOP.equals(action)) {
                seekable.stop();
            }
        }
        if (actionListener != null) {
            actionListener.onAction(player, action);
        }
        // Rebuilt so that the play/pause icon and the ongoing flag follow the new state.
        invalidate();
    }

    public void cancel(boolean dismissedByUser) {
        // Does nothing unless posted, so repeated cancels (a dismiss followed by setPlayer(null))
        // have no effect.
        if (!posted) {
            return;
        }
        posted = false;
        try {
            context.unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        NotificationManagerCompat.from(context).cancel(notificationId);
        if (dismissedByUser) {
            provider.onDismiss();
        }
        if (stateListener != null) {
            stateListener.onNotificationCancelled(notificationId, dismissedByUser);
        }
    }
}
