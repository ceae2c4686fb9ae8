/*
 * Builds on the library's default renderer factory, created from the given context, and only
 * stores the player alongside it.
 */
package app.media;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;

public final class PlayerRenderersFactory extends DefaultRenderersFactory {
    public final NativePlayer player;

    public PlayerRenderersFactory(Context context, NativePlayer nativePlayer) {
        super(context);
        this.player = nativePlayer;
    }
}
