// Stand-in for the Cast framework's CastStateListener (play-services-cast-framework, not served here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
