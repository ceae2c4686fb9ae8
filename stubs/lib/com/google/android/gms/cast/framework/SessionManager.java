// Stand-in for the Cast framework's SessionManager (play-services-cast-framework, not served here): holds the current cast session, none without devices.
package com.google.android.gms.cast.framework;

public class SessionManager {
    private CastSession currentCastSession;

    SessionManager() {
    }

    /** The session in progress, or null: this stand-in finds no devices, so no session starts. */
    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }
}
