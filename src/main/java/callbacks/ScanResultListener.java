package callbacks;

import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

import app.player.CastManager;
import vlc.player.VlcPlayer;

/**
 * Listens to a libVLC renderer discovery: when the Chromecast the Cast session is connected to ({@code cookie}, its
 * friendly name) shows up, the player renders to it and starts, and the discovery ends.
 */
public final class ScanResultListener implements RendererDiscoverer.EventListener {
    public final CastManager manager;
    public final String cookie;
    public final VlcPlayer player;
    /** Which of the listeners R8 merged into one class this is (3: the scan results). */
    public final int kind;

    public ScanResultListener(CastManager manager, String cookie, VlcPlayer player, int kind) {
        this.manager = manager;
        this.cookie = cookie;
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void onEvent(RendererDiscoverer.Event event) {
        if (event.type != RendererDiscoverer.Event.ItemAdded) {
            return;
        }
        RendererItem item = event.getItem();
        manager.logMessage("Chromecast: Renderer found: " + item.displayName + " / " + item.name);
        if (cookie == null || cookie.equals(item.displayName) || cookie.equals(item.name)) {
            if (player.mediaPlayer != null) {
                manager.logMessage("Chromecast: Rendering to " + item.displayName);
                player.mediaPlayer.setRenderer(item);
                player.mediaPlayer.play();
            }
            manager.releaseDiscoverers();
        }
    }
}
