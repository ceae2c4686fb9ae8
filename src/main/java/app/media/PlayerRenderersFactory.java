package app.media;

import android.content.Context;

import z0.m_2;

public final class PlayerRenderersFactory extends m_2 {
    public final NativePlayer player;

    public PlayerRenderersFactory(Context context, NativePlayer nativePlayer) {
        super(context);
        this.player = nativePlayer;
    }
}
