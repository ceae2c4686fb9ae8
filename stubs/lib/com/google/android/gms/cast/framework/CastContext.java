// Stand-in for the Cast framework's CastContext (play-services-cast-framework, not served here): no Cast devices are found, so callers take their no-device path.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared Cast context. Without Google Play services there is no Cast device discovery here: the state stays
 * {@link CastState#NO_DEVICES_AVAILABLE} and the session manager has no session.
 */
public class CastContext {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private final CopyOnWriteArrayList<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private final MediaRouteSelector mergedSelector;

    private CastContext(Context context) {
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null)
            sharedInstance = new CastContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return sharedInstance;
    }

    public int getCastState() {
        // Only NO_DEVICES_AVAILABLE or CONNECTED here, and listeners are never called; the real
        // CastContext also reports NOT_CONNECTED and CONNECTING.
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener must not be null");
        listeners.addIfAbsent(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The selector for Cast routes; no route provider here answers it, so route choosers list no Cast devices. */
    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
