/*
 * Pairs a player with a URI on top of its parent class; both are fixed at construction.
 */
package app.media;

import android.net.Uri;

import t2.v_2;

public final class UriSource extends v_2 {
    public final Uri uri;
    public final NativePlayer player;

    public UriSource(NativePlayer player, Uri uri) {
        this.player = player;
        this.uri = uri;
    }
}
