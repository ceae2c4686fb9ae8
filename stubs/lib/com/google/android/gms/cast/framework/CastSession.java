// Stand-in for the Cast framework's CastSession (play-services-cast-framework, not served here): a session with the device it casts to.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class CastSession {
    private final CastDevice castDevice;

    public CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /**
     * True whenever a device is set; the real session tracks its connection.
     */
    public boolean isConnected() {
        return castDevice != null;
    }
}
