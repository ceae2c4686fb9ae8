/*
 * Mutable holder of one player's status flags, media details, track choices, display options and
 * views, with public fields read and written directly by other code. The views are held through
 * WeakReferences. Each getter returns null both when no reference was set and when the referenced
 * view has been collected.
 */
package app.player;

import android.view.Surface;
import android.view.SurfaceView;

import de.zenrotec.dreamplayer.exo.ui.SubtitleView;

import java.lang.ref.WeakReference;

public final class PlayerState {
    public boolean ready;
    public boolean playing;
    public boolean paused;
    public boolean buffering;
    public boolean error;
    public boolean ended;
    public boolean released;
    public boolean muted;

    public String url;
    public String title;
    public String mediaTitle;
    public int width;
    public int height;
    public boolean seekable;

    public int state;
    public int position;
    public int retryCount;
    public boolean dropFrames;

    public boolean hasAudio;
    public boolean hasVideo;
    public boolean hasSubtitles;
    public Integer audioTrack;
    public int subtitleTrack;
    public String subtitleLanguage;

    public int volume;
    public boolean loop;
    public boolean shuffle;
    public boolean fullscreen;
    public boolean hardwareDecode;
    public boolean pip;
    public int selectedTrack;
    public int aspectMode;

    public int screenWidth;
    public int screenHeight;
    public boolean telxHide;
    public boolean retryDisabled;
    public boolean softwareDecoding;
    public boolean frameLayoutMode;

    /**
     * Weak references leave the views' lifetime to their owners; read them through the getters or
     * check get() for null.
     */
    public WeakReference<Surface> surface;
    public WeakReference<Surface> videoSurface;
    public WeakReference<SurfaceView> videoSurfaceView;
    public WeakReference<SurfaceView> mainSurfaceView;
    public WeakReference<SurfaceView> secondarySurfaceView;
    public WeakReference<SubtitleView> subtitleView;
    public WeakReference<SurfaceView> overlaySurfaceView;

    /**
     * selectedTrack starts at -1, while every other int starts at 0, every flag false and every
     * reference, including audioTrack, null.
     */
    public PlayerState() {
        this.selectedTrack = -1;
    }

    public SubtitleView getSubtitleView() {
        if (this.subtitleView != null) {
            return this.subtitleView.get();
        }
        return null;
    }
    public SurfaceView getMainSurfaceView() {
        if (this.mainSurfaceView != null) {
            return this.mainSurfaceView.get();
        }
        return null;
    }

    public SurfaceView getVideoSurfaceView() {
       if (this.videoSurfaceView != null) {
           return this.videoSurfaceView.get();
       }
       return null;
    }

    public SurfaceView getSecondarySurfaceView() {
        if (this.secondarySurfaceView != null) {
            return this.secondarySurfaceView.get();
        }
        return null;
    }

    /**
     * Returns the view stored in overlaySurfaceView.
     */
    public SurfaceView getSubtitlesSurfaceView() {
        if (this.overlaySurfaceView != null) {
            return this.overlaySurfaceView.get();
        }
        return null;
    }
}
