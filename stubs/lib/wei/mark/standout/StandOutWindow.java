// Stand-in for StandOut's StandOutWindow (wei.mark.standout, the app's modified fork; not served here): a Service that shows floating windows through the WindowManager.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Set;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A Service that shows floating windows over other apps. It is driven by intents: {@link #ACTION_SHOW} (made by
 * {@link #E}) shows a window or brings back a hidden one, {@link #ACTION_HIDE}, {@link #ACTION_CLOSE} (with the
 * window's "id" extra), {@link #ACTION_CLOSE_ALL} and {@link #ACTION_SEND_DATA}. The subclass makes the window's
 * content ({@link #g}), its size and place ({@link #y}) and its flags ({@link #r}).
 *
 * The callbacks keep the short names the app's code overrides them with (the fork was shrunk); what each one is
 * stands at it.
 */
public abstract class StandOutWindow extends Service {

    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_RESTORE = "RESTORE";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    public static final String ACTION_SEND_DATA = "SEND_DATA";
    public static final String ACTION_HIDE = "HIDE";
    public static final int DEFAULT_ID = 0;

    private static final String CHANNEL_ID = "standout_windows";

    /** The open windows of all StandOutWindow services. */
    public static final WindowCache h = new WindowCache();

    private WindowManager windowManager;
    private NotificationManager notificationManager;
    private boolean startedForeground;
    private String windowTitle;

    // ---------------------------------------------------------------- intents

    /**
     * getShowIntent: the intent that shows window {@code id} of {@code cls} (or brings it back if it is hidden),
     * with what the app's window plays: the stream url, the service name ("svc"), whether the window is invisible,
     * the movie position (fraction and event offset), whether it is a movie, the audio track, the service and
     * bouquet references ("sRef", "bq") and the duration.
     */
    public static Intent E(Context context, Class<? extends StandOutWindow> cls, int id, String url, String title,
                           boolean invisible, float moviePosition, int moviePositionEvent, boolean isMovie,
                           String audioTrack, String serviceRef, String bouquetRef, int duration) {
        return new Intent(context, cls)
                .setAction(ACTION_SHOW)
                .putExtra("id", id)
                .putExtra("url", url)
                .putExtra("svc", title)
                .putExtra("invisible", invisible)
                .putExtra("movieposition", moviePosition)
                .putExtra("moviepositionevent", moviePositionEvent)
                .putExtra("ismovie", isMovie)
                .putExtra("audiotrack", audioTrack)
                .putExtra("sRef", serviceRef)
                .putExtra("bq", bouquetRef)
                .putExtra("duration", duration);
    }

    // ---------------------------------------------------------------- what the subclass provides

    /** getAppName: the name shown in the notifications. */
    public abstract String C();

    /** getAppIcon: the icon of the title bar and the notifications. */
    public abstract int s();

    /** createAndAttachView: puts the window's content into its body. */
    public abstract void g(FrameLayout frame);

    /** getParams: the size and place of window {@code id}. */
    public abstract StandOutLayoutParams y(int id);

    /** getFlags: the window's {@link StandOutFlags}. */
    public int r() {
        return 0;
    }

    /** getTitle: the window's title (title bar, hidden-window notification) until {@link #N} sets another. */
    public String F() {
        return C();
    }

    /** getPersistentNotificationTitle. */
    public String B() {
        return C() + " Running";
    }

    /** getPersistentNotificationMessage. */
    public String w() {
        return "";
    }

    /** getPersistentNotificationIntent: what a tap on the persistent notification starts (null: nothing). */
    public Intent A() {
        return null;
    }

    /**
     * getPersistentNotification: the notification the service runs in the foreground with while it shows
     * window {@code id}; null for none.
     */
    public Notification z(int id) {
        Intent intent = A();
        PendingIntent contentIntent = intent == null ? null
                : PendingIntent.getService(this, 0, intent, pendingFlags());
        return notificationBuilder().setSmallIcon(s()).setContentTitle(B()).setContentText(w())
                .setContentIntent(contentIntent).setOngoing(true).build();
    }

    /** getHiddenNotificationIntent: what a tap on a hidden window's notification starts (it shows the window). */
    public Intent u(int id) {
        return new Intent(this, getClass()).setAction(ACTION_RESTORE).putExtra("id", id);
    }

    /** getShowAnimation for window {@code id}. */
    public Animation D(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    /** getCloseAnimation. */
    public Animation x() {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    /** onShow: a window is being shown. */
    public void v() {
    }

    /** onHide: a window is being hidden. */
    public void I() {
    }

    /** onClose: a window is being closed. */
    public void j() {
    }

    /** onCloseAll: all windows are about to be closed. */
    public void H() {
    }

    /** onReceiveData: data sent with {@link #ACTION_SEND_DATA} and this request code. */
    public void J(int requestCode) {
    }

    /** onResize: the window got a new size (pinched, or its params updated). */
    public void K(Window window) {
    }

    /** onFocusChange: a window took or gave up the key focus. */
    public void m() {
    }

    /** onMove: a window was moved. */
    public void p() {
    }

    // ---------------------------------------------------------------- service

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            int id = intent.getIntExtra("id", DEFAULT_ID);
            switch (intent.getAction()) {
                case ACTION_SHOW:
                case ACTION_RESTORE:
                    show(id);
                    break;
                case ACTION_HIDE:
                    hide(id);
                    break;
                case ACTION_CLOSE:
                    close(id);
                    break;
                case ACTION_CLOSE_ALL:
                    closeAll();
                    break;
                case ACTION_SEND_DATA:
                    J(intent.getIntExtra("requestCode", 0));
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
    }

    // ---------------------------------------------------------------- windows

    /** getExistingIds: the ids of this service's open windows. */
    public Set<Integer> q() {
        return h.getCacheIds(getClass());
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /** The title the windows show now. */
    public String getWindowTitle() {
        return windowTitle != null ? windowTitle : F();
    }

    /** setTitle: the title of this service's windows. */
    public void N(String text) {
        windowTitle = text;
        for (int id : q()) {
            Window window = h.getCache(id, getClass());
            if (window != null)
                window.setTitle(text);
        }
    }

    /** Shows window {@code id}: makes it if it is new, brings it back if hidden, to the front if shown. */
    public synchronized Window show(int id) {
        Window window = h.getCache(id, getClass());
        if (window != null && window.visibility == Window.VISIBILITY_VISIBLE) {
            bringToFront(window);
            return window;
        }
        // the subclass's show animation may tell a new window from one that comes back by the cache
        Animation animation = D(id);
        boolean isNew = window == null;
        if (isNew) {
            window = new Window(this, id);
            h.putCache(id, getClass(), window);
        } else {
            notificationManager.cancel(hiddenNotificationId(id));
        }
        v();
        StandOutLayoutParams params = window.getLayoutParams();
        try {
            windowManager.addView(window, params);
        } catch (RuntimeException e) {
            // no overlay permission, or the window is already attached
            if (isNew) {
                h.removeCache(id, getClass());
                if (h.getCacheSize(getClass()) == 0)
                    stopSelf();
            }
            return null;
        }
        window.visibility = Window.VISIBILITY_VISIBLE;
        if (animation != null && window.getChildCount() > 0)
            window.getChildAt(0).startAnimation(animation);

        if (!startedForeground) {
            Notification notification = z(id);
            if (notification != null) {
                try {
                    startForeground(getClass().hashCode() - 1, notification);
                    startedForeground = true;
                } catch (RuntimeException e) {
                    notificationManager.notify(getClass().hashCode() - 1, notification);
                }
            }
        }
        return window;
    }

    /** Hides window {@code id}; a notification brings it back. */
    public synchronized void hide(final int id) {
        final Window window = h.getCache(id, getClass());
        if (window == null || window.visibility != Window.VISIBILITY_VISIBLE)
            return;
        I();
        window.visibility = Window.VISIBILITY_TRANSITION;
        removeWindowView(window, AnimationUtils.loadAnimation(this, android.R.anim.fade_out), new Runnable() {
            @Override
            public void run() {
                window.visibility = Window.VISIBILITY_GONE;
            }
        });
        PendingIntent contentIntent = PendingIntent.getService(this, id, u(id), pendingFlags());
        Notification notification = notificationBuilder().setSmallIcon(s()).setContentTitle(getWindowTitle())
                .setContentText(C()).setContentIntent(contentIntent).setAutoCancel(true).build();
        notificationManager.notify(hiddenNotificationId(id), notification);
    }

    /** Closes window {@code id}; the service stops when its last window is closed. */
    public synchronized void close(final int id) {
        final Window window = h.getCache(id, getClass());
        if (window == null || window.closing)
            return;
        window.closing = true;
        j();
        notificationManager.cancel(hiddenNotificationId(id));
        final Class<? extends StandOutWindow> cls = getClass();
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                h.removeCache(id, cls);
                if (h.getCacheSize(cls) == 0) {
                    if (startedForeground) {
                        stopForeground(true);
                        startedForeground = false;
                    }
                    stopSelf();
                }
            }
        };
        if (window.visibility == Window.VISIBILITY_GONE) {
            remove.run();
        } else {
            removeWindowView(window, x(), remove);
        }
    }

    /** Closes all of this service's windows. */
    public synchronized void closeAll() {
        if (h.getCacheSize(getClass()) == 0)
            return;
        H();
        for (int id : new ArrayList<>(q()))
            close(id);
    }

    /** Puts the window in front of the service's other windows. */
    public synchronized void bringToFront(Window window) {
        if (window.visibility != Window.VISIBILITY_VISIBLE || window.closing)
            return;
        try {
            windowManager.removeViewImmediate(window);
            windowManager.addView(window, window.getLayoutParams());
        } catch (RuntimeException ignored) {
            // the window went away meanwhile
        }
    }

    /** Gives the window the key focus (or takes it away), unless its flags forbid it. */
    public synchronized boolean focus(Window window, boolean focused) {
        if (focused && (window.flags & StandOutFlags.FLAG_NOT_FOCUSABLE) != 0)
            return false;
        if (window.focused == focused)
            return false;
        window.focused = focused;
        StandOutLayoutParams params = window.getLayoutParams();
        if (focused)
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateViewLayout(window, params);
        m();
        return true;
    }

    /** Applies changed params to a shown window. */
    public void updateViewLayout(Window window, StandOutLayoutParams params) {
        if (window.visibility == Window.VISIBILITY_GONE || window.closing)
            return;
        try {
            windowManager.updateViewLayout(window, params);
        } catch (RuntimeException ignored) {
            // not attached (any more)
        }
    }

    private void removeWindowView(final Window window, Animation animation, final Runnable after) {
        final Runnable removeNow = new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.removeView(window);
                } catch (RuntimeException ignored) {
                    // already removed
                }
                if (after != null)
                    after.run();
            }
        };
        if (animation == null || window.getChildCount() == 0) {
            removeNow.run();
            return;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // removing a view from inside its own animation callback is not safe: do it just after
                window.post(removeNow);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        window.getChildAt(0).startAnimation(animation);
    }

    private int hiddenNotificationId(int id) {
        return getClass().hashCode() + id;
    }

    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private Notification.Builder notificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null)
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, C(), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, CHANNEL_ID);
        }
        return new Notification.Builder(this);
    }

    // ---------------------------------------------------------------- layout params

    /** The window's size and place (top-left, in pixels) and the smallest and largest size it may be pinched to. */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;

        /**
         * Window {@code id}: {@code w} x {@code h} at ({@code xpos}, {@code ypos}); it may be pinched down to
         * {@code minWidth} wide (its height in proportion) and up to the screen's size.
         */
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth) {
            super(w, h, Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos;
            y = ypos;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            this.minWidth = Math.max(0, minWidth);
            this.minHeight = w > 0 ? this.minWidth * Math.max(h, 0) / w : this.minWidth;
            maxWidth = metrics.widthPixels;
            maxHeight = metrics.heightPixels;
            if ((r() & StandOutFlags.FLAG_EDGE_LIMITS) == 0)
                flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }
}
