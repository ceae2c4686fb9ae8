/*
 * Wraps a libVLC engine and media player behind the app's player interface. initPlayer stores the
 * settings, context and listener, then initLibVlcAndPlayer builds a LibVLC instance from the
 * settings and creates a MediaPlayer bound to it. startPlayback, or replaceMedia for a reload,
 * loads a Media carrying per-media options from applyMediaOptions and starts it. libVLC events
 * arrive in playerListener, which drives the loading and started flags and forwards PlayerEvents.
 * Video-layout callbacks feed onNewVideoLayout, whose stored size and sample aspect ratio drive
 * getAspectRatio, applyVideoSize and applyMatchSize; releaseResources, onStopFinished and
 * releasePlayer tear it down.
 */
package vlc.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamplayer.vlc.ui.ScaledVideoView;

import app.player.AbstractMediaPlayer;
import app.player.BasePlayerActivity;
import app.player.CastListener;
import app.player.CastManager;
import app.player.IndexedLabel;
import app.player.NullPlayer;
import app.player.PlayerEvent;
import app.player.PlayerListener;
import app.player.PlayerState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Acts as its own vout callback and layout listener: startPlayback registers it with addCallback
 * and attachViews(this), and releaseResources removes it again before stopping.
 */
public final class VlcPlayer extends NullPlayer implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, CastListener {
    /**
     * Built only when null, in initLibVlcAndPlayer, and reused for later media; replaceMedia
     * rebuilds it when it is null or reports itself released, and releasePlayer(true) releases and
     * clears it.
     */
    public LibVLC libVlc;
    /**
     * Replaced by every initLibVlcAndPlayer call and set to null by onStopFinished and
     * releasePlayer, which is why nearly every method checks it for null first.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Width, height, sarNum and sarDen of the last handled layout joined as digits, e.g. 1920x1080
     * with SAR 1/1 gives "1920108011". startPlayback and replaceMedia reset it to null, so the
     * first layout of new media always triggers updateAspectRatio.
     */
    public String lastLayoutKey;
    /**
     * setVolumeLevel stores the level even when no player exists; the Playing event and
     * checkStarted re-apply it, so a level chosen before playback reaches the player once it runs.
     */
    public boolean volumeSet;
    public int volume;
    /**
     * Set by setPaused to the requested teletext state and cleared by setSubtitleTrack when a
     * track labelled with "2.0" is chosen.
     */
    public boolean teletextOn;
    /**
     * replaceMedia sets it and a buffering event of exactly 100 clears it; while it is set,
     * isPlaying reports false even if libVLC is playing.
     */
    public boolean loading = false;
    /**
     * While set, neither the Stopped event nor releaseResources sends STOPPED; checkStarted clears
     * it at the start of each playback.
     */
    public boolean stopNotified;

    /**
     * Set once per media by checkStarted after the first full buffer; gates BUFFERING_AFTER_START
     * and the SAR-based branch of getAspectRatio.
     */
    public boolean started = false;

    /**
     * Sample aspect ratio from the last non-empty layout; zero until one arrives, which keeps
     * getAspectRatio on its 16:9 default.
     */
    public int sarNumerator = 0;
    public int sarDenominator = 0;
    /**
     * Layout size after the corrections in onNewVideoLayout; when positive, getVideoWidth and
     * getVideoHeight return these instead of querying the current video track.
     */
    public int videoWidthRaw = 0;
    public int videoHeightRaw = 0;
    /**
     * Size of the first non-empty layout after replaceMedia zeroes these fields.
     */
    public int originalWidth = 0;
    public int originalHeight = 0;
    /**
     * Last value from the LengthChanged event; getLengthSeconds returns it unchanged when the
     * player itself reports no length.
     */
    public long lengthMs = 0;
    /**
     * True when the last layout had a nonzero width and height; selects which of the two sizing
     * paths applyMatchSize takes.
     */
    public boolean mediaCodecNative = false;
    /**
     * Set by releaseResources so the Stopped event that follows its stop skips checkSettings;
     * replaceMedia clears it.
     */
    public boolean stopping;
    /**
     * Targets of the last forward or backward relative skip in setTrackAndPosition, as a position
     * fraction; -1 means none. Presses within 2000 ms continue from these instead of the player's
     * position.
     */
    public float pendingForwardPosition = -1;
    public float pendingBackwardPosition = -1;
    /**
     * Millisecond timestamp of the last setTrackAndPosition call, used for the 2000 ms chaining
     * window.
     */
    public long lastSkipTime = -1;
    /**
     * Fraction to seek to once LengthChanged reports a positive length; -1 means nothing is
     * pending, and it is cleared after being applied.
     */
    public float pendingSeekPosition = -1;

    /**
     * Attached to the Media in startPlayback; its handler does nothing with the events.
     */
    public final MediaListener mediaListener = new MediaListener();
    public boolean castActive;
    public boolean videoHidden;
    /**
     * Set on the player in startPlayback; maps libVLC events to PlayerEvents and keeps the loading
     * and started flags in step with buffering.
     */
    public final MediaPlayer.EventListener playerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event abstractEvent) {
            MediaPlayer.Event event = (MediaPlayer.Event) abstractEvent;
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    logDebug("PLAYING PREPARE");
                    // Re-applies a stored volume each time playback starts or resumes.
                    if (volumeSet) {
                        logDebug("Setting audio volume (3) to: " + volume);
                        mediaPlayer.setVolume(volume);
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    logError("ERROR");
                    notifyPlayerEvent(PlayerEvent.ERROR);
                    break;
                case MediaPlayer.Event.EndReached:
                    logDebug("END REACHED");

                    notifyPlayerEvent(PlayerEvent.END_REACHED);
                    break;
                case MediaPlayer.Event.Buffering:
                    logDebug("BUFFERING " + event.getBuffering());
                    // checkBuffering runs first, so at 100 a started stream still gets
                    // BUFFERING_AFTER_START before loading is cleared. PLAYING is sent from
                    // checkStarted on the first full buffer, e.g. 0 gives BUFFERING, 45 nothing,
                    // 100 sets started and sends PLAYING.
                    checkBuffering(event);
                    if (event.getBuffering() == 100.0f) {
                        loading = false;
                        if(!started) {
                            checkStarted();
                        }
                    }
                    break;
                case MediaPlayer.Event.Opening:
                    logDebug("OPENING");
                    break;
                case MediaPlayer.Event.Paused:
                    logDebug("PAUSED");
                    notifyPlayerEvent(PlayerEvent.PAUSED);
                    break;
                case MediaPlayer.Event.Stopped:
                    logDebug("STOPPED");
                    // A stop requested by releaseResources sets stopping, so only stops coming
                    // from libVLC itself run checkSettings.
                    if (mediaPlayer != null && !stopping) {
                        checkSettings();
                    }
                    if (!stopNotified) {
                        notifyPlayerEvent(PlayerEvent.STOPPED);
                    }
                    break;
                case MediaPlayer.Event.LengthChanged:
                    lengthMs = event.getLengthChanged();

                    // Applies a deferred seek once, as soon as a positive length arrives, then
                    // clears it so later LengthChanged events leave the position alone.
                    if (lengthMs > 0 && pendingSeekPosition > 0) {
                        setPositionFraction(pendingSeekPosition);
                        pendingSeekPosition = -1;
                    }

                    break;

                case MediaPlayer.Event.ESSelected:
                    logDebug("ESSELECTED");
                    break;
                case MediaPlayer.Event.ESAdded:
                    logDebug("ESADDED");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    logDebug("ESDELETED");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    logDebug("SEEKCHANGED");
                    break;
                case MediaPlayer.Event.Vout:
                    logDebug("VOUT");

                    notifyPlayerEvent(PlayerEvent.VOUT);
                    break;
                case MediaPlayer.Event.MediaChanged:
                    logDebug("Media Changed");
                    break;
                case MediaPlayer.Event.PausableChanged:
                    logDebug("PAUSABLE CHANGED");
                    break;
            }
        }
    };

    /**
     * No-op media event listener; startPlayback attaches it to each Media it creates.
     */
    public static final class MediaListener implements IMedia.EventListener {
        @Override
        public void onEvent(IMedia.Event event) {
        }
    }

    /**
     * Id of the first spu track whose name contains "Teletext", or -1 when there is no player, no
     * track list or no such track; setPaused selects it and isReady tests it.
     */
    public final int getTeletextTrackId() {
        if (mediaPlayer != null && mediaPlayer.getSpuTracks() != null) {
            for (MediaPlayer.TrackDescription trackDescription : mediaPlayer.getSpuTracks()) {
                if (trackDescription.name.contains("Teletext")) {
                    return trackDescription.id;
                }
            }
        }
        return -1;
    }

    /**
     * Runs once per media, on the first buffering event of 100. Flags are set first, then the
     * stored volume is applied, audio is deselected in pipMode, and PLAYING is sent last, after
     * checkSettings.
     */
    private void checkStarted() {
        started = true;
        stopNotified = false;
        if (volumeSet) {
            logDebug("Setting audio volume (5) to: " + volume);
            mediaPlayer.setVolume(volume);
        }

        // Track id -1 deselects audio, so the picture-in-picture player plays silently.
        if(pipMode && mediaPlayer != null) {
            mediaPlayer.setAudioTrack(-1);
        }

        checkSettings();
        notifyPlayerEvent(PlayerEvent.PLAYING);
    }

    /**
     * BUFFERING is sent only at exactly 0; after start, every buffering event, including 100,
     * sends BUFFERING_AFTER_START unless paused.
     */
    private void checkBuffering(MediaPlayer.Event event) {
        if (event.getBuffering() == 0) {
            notifyPlayerEvent(PlayerEvent.BUFFERING);
        }
        if (started && !isPaused()) {
            notifyPlayerEvent(PlayerEvent.BUFFERING_AFTER_START);
        }
    }

    /**
     * Prefix for every log line from logDebug, onLog and logError; the first set flag wins, in the
     * order pipMode, timeshiftMode, timeshiftActive, subtitlesMode, else plain "VLC".
     */
    public final String getPlayerLabel() {
        if(pipMode) {
            return "VLC PiP";
        }
        if(timeshiftMode) {
            return "VLC Timeshift";
        }
        if(timeshiftActive) {
            return "VLC Recording";
        }
        if(subtitlesMode) {
            return "VLC Subtitles";
        }
        return "VLC";
    }

    /**
     * Messages are dropped unless a listener exists and reports logging enabled.
     */
    @Override
    public final void logDebug(String s) {
        String prfx = getPlayerLabel() + " " + s;
        if (listener != null && listener.isLoggingEnabled()) {
            listener.onLog(prfx);
        }
    }

    public VlcPlayer(BasePlayerActivity basePlayerActivity) {
        super(basePlayerActivity);
    }

    /**
     * Returns libVLC's playback fraction between 0 and 1, or 0 without a player; every call runs
     * checkSettings first.
     */
    @Override
    public final float getPosition() {
        float position = 0;
        if (mediaPlayer != null && mediaPlayer != null) {
            checkSettings();
            position = mediaPlayer.getPosition();

        }
        return position;
    }

    /**
     * Converts the player's millisecond length to seconds, e.g. 5400000 gives 5400. When the
     * player reports 0 or less, it falls back to lengthMs, then to a positive mediaMode, then to
     * 0. Passing false runs checkSettings first; getDuration uses false and the skip code uses
     * true.
     */
    public final long getLengthSeconds(boolean duration) {
        if (!duration)
            checkSettings();
        long length = 0;

        if (mediaPlayer != null) {
            length = mediaPlayer.getLength();
        }

        if (length <= 0 && lengthMs > 0) {
            return lengthMs;
        }

        if (length <= 0 && mediaMode > 0) {
            return mediaMode;
        }
        if (length <= 0) {
            return 0;
        }
        return (length / 1000);
    }

    /**
     * Seconds played, as length in seconds times position fraction: 3600 and 0.25 give 900. Both
     * helpers run checkSettings, and a zero length or missing player yields 0.
     */
    @Override
    public final int getBufferSize() {
        int bufferSize = 0;

        if (mediaPlayer != null) {
            if (getLengthSeconds(false) > 0) {
                bufferSize = (int) (getLengthSeconds(false) * getPosition());
                if (bufferSize <= 0) {
                    bufferSize = 0;
                }
            }
        }
        return bufferSize;
    }

    /**
     * Reloads the current URL without attaching views, choosing audio output or setting the event
     * listener as startPlayback does. All per-media state is reset and loading is raised before
     * the player is stopped or, if none exists, engine and player are built.
     */
    public final void replaceMedia() {
        onLog("replaceMedia stop: true");

        sarDenominator = 0;
        sarNumerator = 0;

        pendingBackwardPosition = -1;
        pendingForwardPosition = -1;

        lastLayoutKey = null;
        mediaCodecNative = false;

        stopping = false;
        lengthMs = 0;
        originalWidth = 0;
        originalHeight = 0;
        loading = true;
        started = false;

        if (mediaPlayer != null) {
            onLog("replaceMedia");

            onLog("replaceMedia stopping");
            mediaPlayer.stop();
            onLog("replaceMedia stopping done");
        } else {
            initLibVlcAndPlayer();
        }

        // When the engine was released, initLibVlcAndPlayer rebuilds it and also stops, releases
        // and replaces the MediaPlayer, so the player is bound to the new engine.
        if (libVlc == null || libVlc.isReleased()) {
            logError("LibVLC is null or released");
            libVlc = null;
            initLibVlcAndPlayer();
        }

        // The URL comes from resolveUrlPlaceholders, as in startPlayback.
        Media media = new Media(libVlc, Uri.parse(resolveUrlPlaceholders()));

        applyMediaOptions(media);

        if (mediaPlayer != null) {

            mediaPlayer.setMedia(media);

            notifyPlayerEvent(PlayerEvent.PREPARING);

            // setMedia keeps its own reference to the media, so releasing the local one only drops
            // this method's hold before play.
            media.release();

            mediaPlayer.play();
        }
    }

    /**
     * Text of the form "VLC: " plus libVLC's numeric player state, or just the prefix without a
     * player.
     */
    @Override
    public final String getMediaDescription() {
        return "VLC: " + (mediaPlayer != null ? mediaPlayer.getPlayerState() : "");
    }

    /**
     * Adds the per-media options: decoder mode, network caching, muting, cast stream-output
     * settings and title. The settings are read from fields whose names differ from their use
     * here, e.g. position holds the hardware mode and state the caching value. The options list
     * only feeds the log line at the end.
     */
    public final void applyMediaOptions(Media media) {

        int settingsHardware = playerSettings.position;
        int cachingValue = playerSettings.state;
        boolean dropFrames = playerSettings.dropFrames;
        boolean isLowEndDevice = playerSettings.ended;
        boolean preview = playerSettings.loop;
        boolean hqPreview = playerSettings.shuffle;
        int conversionQ = playerSettings.volume;
        String title = playerSettings.mediaTitle;
        boolean mute = playerSettings.muted;

        ArrayList<String> options = new ArrayList<String>(10);

        // On these three models mode 2 becomes mode 3, so the branches below turn hardware
        // decoding off for them.
        if (("AFTB".equalsIgnoreCase(android.os.Build.MODEL) || "AFTT".equalsIgnoreCase(android.os.Build.MODEL) || "AFTM".equalsIgnoreCase(android.os.Build.MODEL))) {
            if (settingsHardware == 2) {
                settingsHardware = 3;
            }
        }

        // Low-end devices ignore the configured mode: hardware decoding off, a fixed 3000 caching
        // value, direct rendering off, and settingsHardware set to 3 only for the log line. This
        // path never adds the no-video option.
        if (isLowEndDevice) {
            setHWDecoderEnabled(media, false, false, 3000);
            options.add(":no-mediacodec-dr");
            media.addOption(":no-mediacodec-dr");
            options.add(":no-omxil-dr");
            media.addOption(":no-omxil-dr");
            settingsHardware = 3;
        } else {
            // Mode 3 disables hardware decoding, mode 1 forces it, and mode 0 chooses by device;
            // values outside 0 to 5 add neither a decoder setting nor a caching option.
            if (settingsHardware == 3) {
                options.addAll(setHWDecoderEnabled(media, false, false, cachingValue));
            } else if (settingsHardware == 1) {
                options.addAll(setHWDecoderEnabled(media, true, true, cachingValue));
            } else if (settingsHardware == 0) {
                // In mode 0, models starting with "AFT" or an enabled drop-frames setting force
                // hardware decoding; otherwise a device-specific decoder from DeviceInfo is
                // passed, which setHWDecoderEnabled turns into forced decoding, and without one
                // decoding is enabled but not forced.
                if (android.os.Build.MODEL != null && android.os.Build.MODEL.toUpperCase().startsWith("AFT")) {
                    options.addAll(setHWDecoderEnabled(media, true, true, cachingValue));
                } else {
                    if (dropFrames) {
                        options.addAll(setHWDecoderEnabled(media, true, true, cachingValue));
                    } else {
                        if (DeviceInfo.getHwDecoder() != null) {
                            options.addAll(setHWDecoderEnabled(media, true, false, cachingValue, DeviceInfo.getHwDecoder()));
                        } else {
                            options.addAll(setHWDecoderEnabled(media, true, false, cachingValue));
                        }
                    }
                }
            } else if (settingsHardware == 2) {
                // Forced hardware decoding as in mode 1, but with direct rendering disabled for
                // both decoder types.
                options.addAll(setHWDecoderEnabled(media, true, true, cachingValue));
                options.add(":no-mediacodec-dr");
                media.addOption(":no-mediacodec-dr");
                options.add(":no-omxil-dr");
                media.addOption(":no-omxil-dr");
            } else if (settingsHardware == 4) {
                // Passing a decoder forces hardware decoding in setHWDecoderEnabled; modes 4 and 5
                // differ only in the decoder handed over.
                options.addAll(setHWDecoderEnabled(media, true, false, cachingValue, HWDecoderUtil.Decoder.OMX));
            } else if (settingsHardware == 5) {
                options.addAll(setHWDecoderEnabled(media, true, false, cachingValue, HWDecoderUtil.Decoder.MEDIACODEC));
            }

            // The muted setting drops video decoding for this medium entirely.
            if (mute) {
                options.add(":no-video");
                media.addOption(":no-video");

            }
        }

        options.add(":input-fast-seek");

        // Per-media copies of the cast output settings that initLibVlcAndPlayer also sets
        // engine-wide; the boolean is written as "true" or "false", e.g.
        // ":sout-chromecast-audio-passthrough=true".
        if (preview) {
            options.add(":sout-chromecast-audio-passthrough=" + hqPreview);
            media.addOption(":sout-chromecast-audio-passthrough=" + hqPreview);
            options.add(":sout-chromecast-conversion-quality=" + conversionQ);
            media.addOption(":sout-chromecast-conversion-quality=" + conversionQ);
        }

        // Every "=" is removed from the title first, e.g. "A=B" becomes ":meta-title=AB".
        if (title != null && title.length() > 0) {
            options.add(":meta-title="+title.replace("=",""));
            media.addOption(":meta-title="+title.replace("=",""));
        }

        Log.i("b", "VLC-MediaOptions: " + options + " SettingsHardware: " + settingsHardware);
    }

    /**
     * The hardware decoding options of a medium. Stock libVLC 3.6 takes neither the caching value nor the decoder: it picks
     * the decoder of the device itself (a chosen decoder forces hardware decoding), and the caching goes in as an option.
     */
    public final List<String> setHWDecoderEnabled(Media media, boolean enabled, boolean force, int networkCaching) {
        return setHWDecoderEnabled(media, enabled, force, networkCaching, null);
    }

    /**
     * Any non-null decoder forces hardware decoding, whatever force says. The returned list holds
     * only the caching option, for logging; e.g. (true, false, 1500, MEDIACODEC) calls
     * media.setHWDecoderEnabled(true, true) and returns [":network-caching=1500"].
     */
    public final List<String> setHWDecoderEnabled(Media media, boolean enabled, boolean force, int networkCaching, HWDecoderUtil.Decoder decoder) {
        media.setHWDecoderEnabled(enabled, force || decoder != null);
        ArrayList<String> options = new ArrayList<String>();
        options.add(":network-caching=" + networkCaching);
        media.addOption(":network-caching=" + networkCaching);
        return options;
    }

    /**
     * Looks up the value saved for mediaUrl in the shared savedPositions map; missing values and
     * values of 0.98 or more give 0, e.g. 0.5 gives 0.5 and 0.99 gives 0.
     */
    @Override
    public final float getFrameRate() {
        float frameRate = 0;
        Float iframes = (Float) AbstractMediaPlayer.savedPositions.get(mediaUrl);
        if (iframes != null) {
            if (!(iframes >= 0.98)) {
                frameRate = iframes;
            }
        }
        return frameRate;
    }

    /**
     * Fraction 1 is sent as 0, so seeking to the very end restarts at the beginning. The skip
     * chain is cleared so the next relative skip starts from the player's real position.
     */
    public final void setPositionFraction(float position) {
        if (mediaPlayer != null) {
            logDebug("Position: Set movie position " + position);
            checkSettings();

            float positionresolved= position;
            if(position==1) {
                positionresolved = 0;
            }

            mediaPlayer.setPosition(positionresolved);
            notifyPlayerEvent(PlayerEvent.MOVIEPOSITION_SET);
            pendingBackwardPosition = -1;
            pendingForwardPosition = -1;
        }
    }

    /**
     * Builds the list in two passes: tracks named "Teletext" or "Disable" come first, the rest
     * follow in libVLC's order, all with localized labels.
     */
    @Override
    public final ArrayList<IndexedLabel> getSubtitleTracks() {
        ArrayList<IndexedLabel> subtitleTracks = new ArrayList<IndexedLabel>();
        if (mediaPlayer != null && mediaPlayer.getSpuTracks() != null) {
            for (MediaPlayer.TrackDescription trackDescription : mediaPlayer.getSpuTracks()) {
                if (trackDescription.name.contains("Teletext") || trackDescription.name.contains("Disable")) {
                    subtitleTracks.add(new IndexedLabel(trackDescription.id, localizeSubtitle(trackDescription.name)));
                }
            }
            for (MediaPlayer.TrackDescription trackDescription : mediaPlayer.getSpuTracks()) {
                if (!(trackDescription.name.contains("Teletext") || trackDescription.name.contains("Disable"))) {
                    subtitleTracks.add(new IndexedLabel(trackDescription.id, localizeSubtitle(trackDescription.name)));
                }

            }
        }

        // With no player or no tracks, a single entry with id -1 is returned; this needs
        // contextRef set and alive, so it must not run after releasePlayer(true).
        if (subtitleTracks.size() == 0) {
            subtitleTracks.add(0, new IndexedLabel(-1, contextRef.get().getString(R.string.no_subtitles_short)));
        }

        return subtitleTracks;
    }

    /**
     * The stored layout height wins; otherwise the current track's height is used, with 0 falling
     * back to 1080 and 2176 reported as 2160.
     */
    @Override
    public final int getVideoHeight() {
        if (videoHeightRaw > 0) {
            return videoHeightRaw;
        }
        IMedia.VideoTrack video;
        if (mediaPlayer != null) {
            video = mediaPlayer.getCurrentVideoTrack();
        } else {
            video = null;
        }
        int height = video != null ? video.height : 0;
        if (height == 0) {
            height = 1080;
        } else if (height == 2176) {
            height = 2160;
        }

        return height;
    }

    /**
     * Same order as getVideoHeight: stored layout width, then track width with 0 becoming 1920 and
     * 4096 reported as 3840.
     */
    @Override
    public final int getVideoWidth() {
        if (videoWidthRaw > 0) {
            return videoWidthRaw;
        }

        IMedia.VideoTrack video;
        if (mediaPlayer != null) {
            video = mediaPlayer.getCurrentVideoTrack();
        } else {
            video = null;
        }

        int width = video != null ? video.width : 0;
        if (width == 0) {
            width = 1920;
        } else if (width == 4096) {
            width = 3840;
        }

        return width;
    }


    @Override
    public final int getVolumeLevel() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVolume();
        }
        return 0;
    }

    @Override
    public final boolean isSeekable() {
        // player states 6 and 7: ended and error
        return mediaPlayer == null || mediaPlayer.getPlayerState() == 6 || mediaPlayer.getPlayerState() == 7;
    }

    /**
     * Mode flags are reset before the engine is built because initLibVlcAndPlayer reads
     * playerSettings and contextRef set here. Any exception is logged and swallowed, which can
     * leave mediaPlayer null.
     */
    @Override
    public final void initPlayer(Context activity, PlayerState playerSettings, PlayerListener playerListener) {
        this.playerSettings = playerSettings;
        contextRef = new WeakReference<Context>(activity);
        listener = playerListener;
        pipMode = false;
        timeshiftMode = false;
        timeshiftActive = false;
        subtitlesMode = false;

        logDebug("initMediaPlayer VLC");

        try {
            // An incompatible CPU is only logged; initialisation still goes ahead.
            if (!VLCUtil.hasCompatibleCPU(activity)) {
                logError("libVLC Incomaptible CPU");
            }

            initLibVlcAndPlayer();

            logDebug("libVLC version: " + LibVLC.version());

        } catch (Exception e) {
            logError("libVLC Exception " + e.getMessage());
        }
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    /**
     * With false only log lines are written. With true the engine is released first, then the
     * surface references in the settings are emptied and the player is detached from its listener
     * and released; playerSettings and contextRef end up null, so initPlayer must run again before
     * reuse.
     */
    @Override
    public final void releasePlayer(boolean playerReleased) {

        onLog("releaseMedia");

        if (libVlc != null && playerReleased) {
            logDebug("releaseMedia destroy libVLC");
            libVlc.release();
            libVlc = null;
        }

        if (playerReleased) {

            logDebug("releaseMedia destroy");

            contextRef = null;
            if (playerSettings != null) {
                playerSettings.mainSurfaceView = new WeakReference<>(null);
                playerSettings.overlaySurfaceView = new WeakReference<>(null);
            }

            if (mediaPlayer != null) {
                mediaPlayer.setEventListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playerSettings = null;
        }

        logDebug("releaseMedia finished");
    }

    /**
     * PLAYING_AFTER_PAUSE is sent even when no player exists.
     */
    @Override
    public final void resume() {

        if (mediaPlayer != null) {
            mediaPlayer.play();
        }

        notifyPlayerEvent(PlayerEvent.PLAYING_AFTER_PAUSE);
    }

    /**
     * The listener is removed before release so no further libVLC events reach playerListener from
     * this player.
     */
    @Override
    public final void onStopFinished() {
        if (mediaPlayer != null) {
            mediaPlayer.setEventListener(null);
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * While setMuted has hidden the video, aspect updates are skipped so the zero-sized surface
     * stays that way.
     */
    @Override
    public final void updateAspectRatio() {
        logDebug("ASPECT: mediaCodecNative: " + mediaCodecNative);
        if (!videoHidden)
            super.updateAspectRatio();
    }

    /**
     * Resets any ScaledVideoView scale to 1 and gives libVLC the surface size, then picks libVLC's
     * aspect ratio and scale by aspectMode. SURFACE_SIZE_CHANGED is sent at the end, except when a
     * screen-ratio mode finds no video track.
     */
    @Override
    public final void applyVideoSize(int surfaceWidth, int surfaceHeight) {
        logDebug("ASPECT: resizeSurfaceFrame: " + surfaceWidth + "/" + surfaceHeight);

        View rawVideoView = getSurfaceView();

        if (rawVideoView != null && rawVideoView instanceof ScaledVideoView) {
            ((ScaledVideoView) rawVideoView).setScaleFactor(1.0);
        }

        if (mediaPlayer != null) {
            logDebug("ASPECT: setWindowSize: " + surfaceWidth + "/" + surfaceHeight + " - " + getVideoWidth() + "/" + getVideoHeight());
            mediaPlayer.getVLCVout().setWindowSize(surfaceWidth, surfaceHeight);

            if (aspectMode != 0) {
                // For modes 9 and 8, when not scaled down, libVLC's automatic aspect is used and
                // the method returns early after its own notification.
                if ((!isScaledDown() && (aspectMode == 9 || aspectMode == 8))) {
                    logDebug("ASPECT: VLC: ASPECT_RATIO_AUTO");
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);
                    notifyPlayerEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
                    return;
                }

                // These modes stretch the video to the screen ratio; with a screen of 1920x1080
                // the string is "1920:1080", and for a track rotated to LeftBottom or RightTop it
                // becomes "1080:1920" because these orientations swap width and height.
                if (aspectMode == 2 || aspectMode == 1 || aspectMode == 3 || (isScaledDown() && aspectMode == 8)) {
                    IMedia.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                    if (videoTrack == null) {
                        return;
                    }
                    final boolean videoSwapped = videoTrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                            || videoTrack.orientation == IMedia.VideoTrack.Orientation.RightTop;

                    mediaPlayer.setScale(0);

                    String resolution = "" + (!videoSwapped ? (getScreenWidth() + ":" + getScreenHeight()) : (getScreenHeight() + ":" + getScreenWidth()));

                    logDebug("ASPECT: calculated: " + resolution);
                    mediaPlayer.setAspectRatio(resolution);
                } else if (aspectMode == 4) {
                    logDebug("ASPECT: VLC: 16:9");
                    // Fixed ratios for modes 4 and 5, mode 6 keeps the video's own ratio; other
                    // nonzero modes leave the previous aspect and scale in place.
                    mediaPlayer.setAspectRatio("16:9");
                    mediaPlayer.setScale(0);
                } else if (aspectMode == 5) {
                    logDebug("ASPECT: VLC: 4:3");
                    mediaPlayer.setAspectRatio("4:3");
                    mediaPlayer.setScale(0);
                } else if (aspectMode == 6) {
                    logDebug("ASPECT: VLC: Original");
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);
                }
            } else {
                logDebug("ASPECT: VLC: ASPECT_RATIO_AUTO");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
            }
        }
        notifyPlayerEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    /**
     * Fills the screen by scaling. For media with a native layout the view itself is sized to the
     * video and scaled up by the larger screen-to-video ratio; otherwise libVLC's window is set to
     * the screen and libVLC scales. Nothing happens, not even a notification, without a view or
     * player.
     */
    @Override
    public final void applyMatchSize(int surfaceWidth, int surfaceHeight) {
        View rawVideoView = getSurfaceView();

        if (rawVideoView != null && mediaPlayer != null) {
            logDebug("ASPECT: Surface Fit Screen");
            if (mediaCodecNative) {
                // Both ratios use getVideoWidth and getVideoHeight; e.g. screen 1920x1080 and
                // video 1280x720 give 1.5 and 1.5.
                double videoScaleFactorA = (double) (getScreenHeight() * 1.0 / getVideoHeight() * 1.0);
                double videoScaleFactorB = (double) (getScreenWidth() * 1.0 / getVideoWidth() * 1.0);
                double max = Math.max(videoScaleFactorB, videoScaleFactorA);

                logDebug("ASPECT: setWindowSize new: ScaleFactor" + videoScaleFactorA + "/" + videoScaleFactorA + " " + surfaceWidth + "/" + surfaceHeight + " - " + getVideoWidth() + "/" + getVideoHeight() + " - " + getScreenWidth() + "/" + getScreenHeight());
                if (rawVideoView instanceof ScaledVideoView) {
                    ((ScaledVideoView) rawVideoView).setScaleFactor(max);
                }

                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(getVideoWidth(), getVideoHeight());
                layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                layout.width = getVideoWidth();
                layout.height = getVideoHeight();

                rawVideoView.setLayoutParams(layout);
            } else {

                if (rawVideoView instanceof ScaledVideoView) {
                    ((ScaledVideoView) getSurfaceView()).setScaleFactor(1.0);
                }

                int newWidth = getScreenWidth();
                int newHeight = getScreenHeight();

                logDebug("ASPECT: setWindowSize new: " + newWidth + "/" + newHeight + " - " + getVideoWidth() + "/" + getVideoHeight() + " - " + getScreenWidth() + "/" + getScreenHeight());
                // E.g. video 720x576 on a 1920x1080 screen gives a horizontal factor of about
                // 2.667 and a vertical one of 1.875.
                mediaPlayer.getVLCVout().setWindowSize(newWidth, newHeight);

                float videoScaleFactorH = getScreenWidth() * 1.0f / getVideoWidth() * 1.0f;
                float videoScaleFactorV = getScreenHeight() * 1.0f / getVideoHeight() * 1.0f;

                logDebug("ASPECT: scaleFactor h: " + videoScaleFactorH + " / v: " + videoScaleFactorV + " ");

                // When scaled down, 720x576 video uses the vertical factor, 1.875 in the example
                // above; every other case uses the larger one, 2.667 there, so the screen is
                // covered.
                if (isScaledDown() && getVideoWidth() == 720 && getVideoHeight() == 576) {
                    mediaPlayer.setScale(videoScaleFactorV);
                } else {
                    float max = Math.max(videoScaleFactorH, videoScaleFactorV);
                    mediaPlayer.setScale(max);
                }

                mediaPlayer.setAspectRatio(null);
            }
            notifyPlayerEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
        }
    }

    /**
     * Absolute seek: the position is computeSeekPosition(0, mediaMode, seconds / 2), e.g.
     * mediaMode 3600 and 900 seconds give 450 and then 0.25. Integer halving drops an odd second,
     * so 901 also gives 0.25.
     */
    @Override
    public final void seekToSecond(int seconds) {
        logDebug("Position: Seek to " + seconds);
        if (mediaPlayer != null) {
            float newPos = computeSeekPosition(0, mediaMode, seconds / 2);
            setPositionFraction(newPos);
        }
    }

    /**
     * Returns what libVLC reports for the audio track switch; false without a player.
     */
    @Override
    public final boolean selectTrack(int id) {
        boolean result = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.setAudioTrack(id)) {
                result = true;
            }
        }
        onLog("Setting audio track " + id + ": " + result);

        return result;
    }

    /**
     * Needs playerSettings from initPlayer. Sets up views, audio output and vout callbacks, then
     * loads and starts the media, or hands it to a cast device. Unlike replaceMedia it does not
     * raise loading.
     */
    @Override
    public final void startPlayback() {
        logDebug("Create and start stream: " + resolveUrlPlaceholders());
        // Without a player, engine and player are built first; later steps use mediaPlayer without
        // null checks.
        if (mediaPlayer == null) {
            initLibVlcAndPlayer();
        }

        lengthMs = 0;
        lastLayoutKey = null;
        mediaCodecNative = false;
        started = false;

        // ensure that the video surface is visible and the surface semi transparent
        if (playerSettings.getVideoSurfaceView() != null) {
            if(playerSettings.getSubtitlesSurfaceView() != null)
                playerSettings.getSubtitlesSurfaceView().setVisibility(View.VISIBLE);

            if(playerSettings.getMainSurfaceView() != null)
                playerSettings.getMainSurfaceView().setVisibility(View.GONE);

            playerSettings.getVideoSurfaceView().setVisibility(View.VISIBLE);

            if(playerSettings.getSecondarySurfaceView() != null) {
                playerSettings.getSecondarySurfaceView().setVisibility(View.GONE);
            }
        }

        // init surface
        final SurfaceView surfaceOverlay = playerSettings.getSubtitlesSurfaceView();
        if (surfaceOverlay != null) {
            surfaceOverlay.setZOrderMediaOverlay(true);
            // activate transparency
            surfaceOverlay.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // init audio output and device
        int audioOutputDevice = 0;

        // A null setting counts as 0, which selects no output device below.
        if (playerSettings.audioTrack != null) {
            audioOutputDevice = playerSettings.audioTrack;
        }

        // The fullscreen flag switches to digital output; with no device chosen, "pcm" is set as
        // the device.
        if (playerSettings.fullscreen) {
            // digital passthrough
            mediaPlayer.setAudioOutput("android_audiotrack");
            mediaPlayer.setAudioDigitalOutputEnabled(true);
            if (audioOutputDevice == 0) {
                mediaPlayer.setAudioOutputDevice("pcm");
            }
        } else {
            // Otherwise the audio output module follows the device's default reported by
            // HWDecoderUtil.
            HWDecoderUtil.AudioOutput aout = HWDecoderUtil.getAudioOutputFromDevice();

            Log.i("Audio options", (aout == HWDecoderUtil.AudioOutput.OPENSLES)?"opensles_android":"android_audiotrack");

            mediaPlayer.setAudioOutput((aout == HWDecoderUtil.AudioOutput.OPENSLES)?"opensles_android":"android_audiotrack");
        }

        // Values above 3 set no output device; each call's result is only logged.
        if (audioOutputDevice > 0) {
            if (audioOutputDevice == 1) {
                // stereo
                boolean setAudioOutputDevice = mediaPlayer.setAudioOutputDevice("stereo");
                logDebug("libVLC AudioDevice Stereo: " + setAudioOutputDevice);
            } else if (audioOutputDevice == 2) {
                // pcm
                boolean setAudioOutputDevice = mediaPlayer.setAudioOutputDevice("pcm");
                logDebug("libVLC AudioDevice PCM: " + setAudioOutputDevice);
            } else if (audioOutputDevice == 3) {
                // passthrough
                boolean setAudioOutputDevice = mediaPlayer.setAudioOutputDevice("encoded");
                logDebug("libVLC AudioDevice Encoded: " + setAudioOutputDevice);
            }
        }

        // Views left attached from a previous run are detached first; any exception from this
        // check is logged and ignored.
        try {
            if (mediaPlayer.getVLCVout().areViewsAttached()) {
                logDebug("libVLC DetachingViews");
                mediaPlayer.getVLCVout().detachViews();
            }
        } catch (Exception e) {
            logDebug("libVLC Exception in areViewsAttached");
        }

        // Registers this object for the surface created and destroyed callbacks.
        mediaPlayer.getVLCVout().addCallback(this);

        // Without a SurfaceView the raw Surface from the settings is used; when that is empty too
        // only a warning is logged and no video output is set.
        if ((playerSettings.getVideoSurfaceView() == null)) {
            if (playerSettings.surface != null && playerSettings.surface.get() != null) {
                logDebug("Using surfaceVLC");
                mediaPlayer.getVLCVout().setVideoSurface(playerSettings.surface != null ? (Surface) playerSettings.surface.get() : null, null);
            } else {
                logDebug("WARNING: Surface was empty");
            }
        } else {
            logDebug("Using surfaceViewVLC");
            mediaPlayer.getVLCVout().setVideoView(playerSettings.getVideoSurfaceView());
        }

        if (playerSettings.getSubtitlesSurfaceView() != null) {
            mediaPlayer.getVLCVout().setSubtitlesView(playerSettings.getSubtitlesSurfaceView());
        }
        // With a null URL nothing is loaded or played, although the output setup above has already
        // been applied.
        String url = resolveUrlPlaceholders();
        if (url != null) {
            Media media = new Media(libVlc, Uri.parse(url));

            media.setEventListener(mediaListener);

            onLog("Streaming: " + resolveUrlPlaceholders());

            applyMediaOptions(media);

            // In timeshift modes views are not attached and no window size is set here; the
            // updateAspectRatio call below is skipped for them as well.
            if (!timeshiftMode && !timeshiftActive) {
                try {
                    if (!mediaPlayer.getVLCVout().areViewsAttached()) {
                        mediaPlayer.getVLCVout().attachViews(this);
                    }
                } catch (Exception e) {
                    // ignore
                }

                // The window size is taken from the aspectMode and subtitleTrack settings fields,
                // as width and height.
                mediaPlayer.getVLCVout().setWindowSize(playerSettings.aspectMode, playerSettings.subtitleTrack);
            }

            mediaPlayer.setMedia(media);
            mediaPlayer.setEventListener(playerListener);

            media.release();

            notifyPlayerEvent(PlayerEvent.PREPARING);

            // With the loop setting and an active cast session the media is handed to the cast
            // manager instead of played locally, and castActive is raised only on success. Any
            // exception, such as a missing session, is ignored, leaving castActive unchanged and
            // nothing playing.
            if (playerSettings.loop && CastManager.getInstance(contextRef.get(), this).isCasting()) {
                try {
                    String device = CastManager.getInstance(contextRef.get(), this).castContext.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName();
                    logDebug("Chromecast: Start player for device: " + device);
                    CastManager.getInstance(contextRef.get(), this).scanDevices(device, libVlc, this);

                    castActive = true;
                } catch (Exception e) {
                    // ignore
                }
            } else {
                castActive = false;
                mediaPlayer.play();
                if (!timeshiftMode && !timeshiftActive) {
                    updateAspectRatio();
                }
            }
        }
    }

    /**
     * Switches teletext through the spu track: true selects the teletext track, or -1 when none
     * exists, and false deselects subtitles. Returns false without a player, and then teletextOn
     * is not changed.
     */
    @Override
    public final boolean setPaused(boolean playTeletext) {

        if (mediaPlayer != null) {

            if (playTeletext) {
                logDebug("Teletext: Teletext enabled");

                // stock libVLC 3.6 has no TLX_ON property: the teletext spu track below shows the pages
                mediaPlayer.setSpuTrack(getTeletextTrackId());
            } else {
                logDebug("Teletext: Teletext enabled");
                // stock libVLC 3.6 has no TLX_OFF property: deselecting the spu track below hides the pages
                mediaPlayer.setSpuTrack(-1);
            }

            teletextOn = playTeletext;

            return true;
        }

        return false;
    }

    /**
     * Stores the decoded layout for the sizing code. A zero width or height only clears
     * mediaCodecNative and keeps earlier values. SIZE_CHANGED is sent for each non-empty layout,
     * but updateAspectRatio runs only when size or SAR changed.
     */
    @Override
    public final void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        logDebug("ASPECT: onNewVideoLayout");
        mediaCodecNative = width * height != 0;

        if (width == 0 || height == 0)
            return;

        sarNumerator = sarNum;
        sarDenominator = sarDen;

        videoWidthRaw = width;
        videoHeightRaw = height;

        // 4096x2176 is replaced by 3840x2160 in both the stored and local values.
        if (width == 4096 && height == 2176) {
            width = 3840;
            videoWidthRaw = 3840;
            height = 2160;
            videoHeightRaw = 2160;
            logDebug("ASPECT: Workaround. Keeping width 3840 and height 2160");
        }

        // 1920x1088 is treated as 1080 lines; only the stored height and the local height change.
        if (videoWidthRaw == 1920 && videoHeightRaw == 1088) {
            videoHeightRaw = 1080;
            logDebug("ASPECT: Fire TV workaround. Setting height to 1080");
            height = 1080;
        }

        // In aspect mode 0, these standard-definition sizes at 576 lines are stretched to
        // 1920x1080 unless the pixels are square and hardware decoding is set; e.g. 720x576 with
        // SAR 64/45 becomes 1920x1080, 720x576 with SAR 1/1 and hardwareDecode stays.
        if (((videoWidthRaw == 544 || videoWidthRaw == 768 || videoWidthRaw == 720 || videoWidthRaw == 640) && videoHeightRaw == 576) && aspectMode == 0) {
            if (sarNum != 1 || sarDen != 1 || !playerSettings.hardwareDecode) {
                videoHeightRaw = 1080;
                videoWidthRaw = 1920;
                logDebug("ASPECT: 16:9");
                width = 1920;
                height = 1080;
            } else {
                logDebug("ASPECT: 4:3");
            }
        }

        // Only the first non-empty layout after replaceMedia zeroed these fields is kept.
        if (originalWidth == 0 && originalHeight == 0) {
            originalWidth = videoWidthRaw;
            originalHeight = videoHeightRaw;
        }

        notifyPlayerEvent(PlayerEvent.SIZE_CHANGED);

        // Built from the corrected size but the reported SAR, so a new SAR alone also counts as a
        // change.
        String newKey = String.valueOf(width) + String.valueOf(height) + sarNum + sarDen;
        if (newKey.equals(lastLayoutKey))
            return;

        logDebug("ASPECT: onNewVideoLayout " + sarNum + "/" + sarDen + "/" + width + "/" + height + "/" + visibleWidth + "/" + visibleHeight);
        lastLayoutKey = String.valueOf(width) + String.valueOf(height) + sarNum + sarDen;

        logDebug("ASPECT: Resize");

        updateAspectRatio();
    }

    @Override
    public final void onSurfacesCreated(IVLCVout vlcVout) {
        onLog("onSurfacesCreated");
    }

    @Override
    public final void onSurfacesDestroyed(IVLCVout vlcVout) {
        onLog("onSurfacesDestroyed()");
        if (mediaPlayer != null && mediaPlayer.getVideoTracksCount() > 0 && mediaPlayer.isPlaying()) {
            mediaPlayer.getVLCVout().areViewsAttached();
        }
    }

    /**
     * PAUSED is sent at once; playerListener also sends PAUSED when libVLC reports the Paused
     * event, so listeners may see it twice.
     */
    @Override
    public final void pause() {

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

        notifyPlayerEvent(PlayerEvent.PAUSED);
    }

    /**
     * Until playback has started and a layout supplied a SAR and size, the default 16:9 is
     * returned.
     */
    @Override
    public final double getAspectRatio() {
        // aspect ratio for 16:9 video
        double videoAspectRatio = 16 / 9.0;

        if (sarNumerator != 0 && sarDenominator != 0 && getVideoHeight() != 0 && getVideoWidth() != 0 && started) {
            // Square pixels give plain width over height, e.g. 1280/720, about 1.778.
            if (sarDenominator == sarNumerator) {
                // if video has square pixels

                videoAspectRatio = getVideoWidth() / (double) getVideoHeight();
            } else {
                // if video has rectangle pixels

                if (getVideoWidth() == 1920 && getVideoHeight() == 1080) {
                    // 1920x1080 with non-square pixels is reported as 16:9; this also covers
                    // 576-line video that onNewVideoLayout stretched to 1920x1080.
                    return 16 / 9.0;
                }

                // Display width is the storage width times the SAR, e.g. 720x576 with SAR 16/15
                // gives 720*16/15 = 768 and 768/576, about 1.333.
                videoAspectRatio = getVideoWidth() * (double) sarNumerator / sarDenominator / (double) getVideoHeight();
            }
            logDebug("ASPECT: Aspect Ratio: " + String.valueOf(videoAspectRatio));
        } else {
            logDebug("ASPECT: Using custom aspect ratio");
        }

        return videoAspectRatio;
    }

    /**
     * Selects the spu track, then checks the chosen track's label: a label containing "2.0" counts
     * as teletext subtitles and sends TELETEXT_SUBTITLES_ENABLED, otherwise
     * TELETEXT_SUBTITLES_DISABLED. Any exception returns false.
     */
    @Override
    public final boolean setSubtitleTrack(int trackId) {

        // Such ids are only logged; they are still passed to libVLC below.
        if (trackId <= -100000) {
            logError("Subtitles: setSubtitleTrack should not happen for this id " + trackId);
        }

        boolean newVal = false;
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.setSpuTrack(trackId)) {
                    newVal = true;
                }
            }
            onLog("Setting subtitle track " + trackId + ": " + newVal);

            boolean teletextFound = false;

            // Each call rebuilds the track list from libVLC; an id that is not listed counts as
            // not teletext.
            ArrayList<IndexedLabel> subtitleTracks = getSubtitleTracks();
            for (IndexedLabel track : subtitleTracks) {
                if (track.index == trackId) {
                    if (track.label.contains("2.0")) {
                        teletextFound = true;
                    }
                    break;
                }
            }

            if (teletextFound) {
                // stop Teletext
                if (teletextOn) {
                    // stock libVLC 3.6 has no TLX_OFF property: the subtitle track set above replaces the teletext track
                    teletextOn = false;
                }

                notifyPlayerEvent(PlayerEvent.TELETEXT_SUBTITLES_ENABLED);
            } else {
                notifyPlayerEvent(PlayerEvent.TELETEXT_SUBTITLES_DISABLED);
            }
        } catch (Exception e) {

            logError("ERROR " + e.getMessage());
            return false;
        }

        return newVal;
    }


    /**
     * The level is stored first so it is re-applied on later Playing events and at start, even if
     * no player exists yet.
     */
    @Override
    public final void setVolumeLevel(int newValue) {
        volumeSet = true;
        volume = newValue;
        if (mediaPlayer != null) {
            logDebug("Setting audio volume (1) to: " + newValue);

            mediaPlayer.setVolume(newValue);
        }
    }

    /**
     * Labels libVLC's audio track descriptions, adding " (AC3)" when the matching media track's
     * codec contains "AC3". With no descriptions, a disable entry with id -1 and a first track
     * with id 0 are returned; this needs contextRef set.
     */
    @Override
    public final ArrayList<IndexedLabel> getAudioTracks() {
        ArrayList<IMedia.Track> list = new ArrayList<>();
        if (mediaPlayer != null && mediaPlayer.getMedia() != null) {
            for (int i = 0; i < mediaPlayer.getMedia().getTrackCount(); i++) {
                IMedia.Track track = mediaPlayer.getMedia().getTrack(i);
                // type 0 is an audio track
                if (track.type == 0) {
                    // Collects the medium's audio tracks in order, used below to look up codecs.
                    list.add(track);
                }
            }
        }

        ArrayList<IndexedLabel> audioTracks = new ArrayList<>();
        if (mediaPlayer != null && mediaPlayer.getAudioTracks() != null) {
            int i = 0;
            for (MediaPlayer.TrackDescription audioTrack : mediaPlayer.getAudioTracks()) {
                String name = localizeAudioTrack(audioTrack.name, audioTrackHint);
                // Description i, from the second on, is matched with the media audio track at i -
                // 1; e.g. descriptions with ids -1, 1, 2 and media tracks with codecs mp2 and ac3
                // mark only the third description as AC3.
                if (list.size() > i - 1 && i > 0) {
                    IMedia.Track videoTrack = (IMedia.AudioTrack) list.get(i - 1);
                    if (videoTrack != null && videoTrack.codec != null && videoTrack.codec.toUpperCase().contains("AC3")) {
                        name += " (AC3)";
                    }
                }

                audioTracks.add(new IndexedLabel(audioTrack.id, name));
                i++;
            }
        }

        if (audioTracks.size() == 0) {
            audioTracks.add(0, new IndexedLabel(-1, contextRef.get().getString(R.string.disable_audio)));
            audioTracks.add(1, new IndexedLabel(0, contextRef.get().getString(R.string.audio_track) + " 1"));
        }

        return audioTracks;
    }

    @Override
    public final void onCastStateChanged(int state) {
    }

    /**
     * Needs playerSettings. true shows the video again and resizes it through updateAspectRatio;
     * false hides it by setting videoHidden, which blocks later aspect updates, and setting the
     * surface's layout width and height to 0.
     */
    @Override
    public final void setMuted(boolean mute) {
        if (playerSettings.getVideoSurfaceView() != null) {
            if (mute) {
                videoHidden = false;
                updateAspectRatio();
            } else {
                videoHidden = true;

                playerSettings.getVideoSurfaceView().getLayoutParams().width = 0;
                playerSettings.getVideoSurfaceView().getLayoutParams().height = 0;

                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(0, 0);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }
        }
    }

    /**
     * Relative skip by value seconds, negative for backward. With skip set it seeks by time in
     * milliseconds, otherwise by position fraction, chaining presses made within 2000 ms.
     */
    @Override
    public final void setTrackAndPosition(int value, boolean skip, long lastTimePaused) {
        if (mediaPlayer != null) {
            onLog("Position: Skip seconds " + value + " Current: " + mediaPlayer.getPosition());

            float newPos;

            // computeSeekPosition gets value / 2 and doubles it again, so for an even value the
            // step is value / length, e.g. position 0.5, length 3600 and value 60 give 0.5 +
            // 60/3600, about 0.517.
            int l = (int) getLengthSeconds(true);

            float position = mediaPlayer.getPosition();

            int computedValue = value / 2;

            newPos = computeSeekPosition(position, l, computedValue);

            checkSettings();

            checkSettings();

            if (skip) {
                long duration = getLengthSeconds(true);
                duration = duration * 1000;
                // Without a pause time the limit is the full length in milliseconds; with one it
                // is the time elapsed since that pause, in milliseconds.
                if (lastTimePaused != 0) {
                    duration = new Date().getTime() - lastTimePaused;
                    logDebug("Position: -> Duration: " + duration);
                }
                logDebug("Position: Setting position by time Current time: " + mediaPlayer.getTime() + " -> Length: " + mediaPlayer.getLength() + " -> Duration: " + duration);
                // New time is current time plus value seconds, clamped to at least 0; at or past
                // the limit it becomes the limit minus 3000, e.g. time 50000, value 30 and limit
                // 60000 give 57000, while time 10000 gives 40000.
                long newTime = mediaPlayer.getTime() + (value * 1000L);
                if (newTime >= 0) {
                    if (newTime >= duration) {
                        logDebug("Position: Setting position by time Fallback: " + newTime + "/" + duration);
                        newTime = duration - 3000;
                    }
                } else {
                    newTime = 0;
                }

                // A forward skip is dropped when the current time is already within the last 3000
                // ms of the limit.
                if ((mediaPlayer.getTime() > duration - 3000) && value > 0) {
                    // skipping
                    logDebug("Position: Skipping position");
                } else {
                    logDebug("Position: Setting position by time Time to set: " + newTime);
                    mediaPlayer.setTime(newTime);
                    logDebug("Position: Setting position by time done " + mediaPlayer.getTime());
                }
            } else {

                // Within 2000 ms of the last skip, and while the player has not yet reached the
                // previous forward target, the step is added to that target instead, so repeated
                // presses accumulate. An infinite result clears the chain and returns without
                // seeking or updating lastSkipTime.
                if (value > 0 && pendingForwardPosition != -1 && pendingForwardPosition > newPos && new Date().getTime() - lastSkipTime < 2000) {
                    l = (int) getLengthSeconds(true);
                    newPos = computeSeekPosition(pendingForwardPosition, l, computedValue);
                    if (Float.isInfinite(newPos)) {
                        pendingBackwardPosition = -1;
                        pendingForwardPosition = -1;
                        return;
                    }
                    logDebug("Position: Skip seconds fallback+" + newPos);

                }

                // Each direction keeps its own chain; a skip in one direction clears the other's
                // pending target.
                if (value > 0) {
                    pendingForwardPosition = newPos;
                    pendingBackwardPosition = -1;
                } else {
                    // The backward chain mirrors the forward one: it continues from the previous
                    // backward target while the player is still after it.
                    if (pendingBackwardPosition != -1 && pendingBackwardPosition < newPos && !Float.isInfinite(newPos) && new Date().getTime() - lastSkipTime < 2000) {
                        l = (int) getLengthSeconds(true);
                        newPos = computeSeekPosition(pendingBackwardPosition, l, computedValue);
                        if (Float.isInfinite(newPos)) {
                            pendingBackwardPosition = -1;
                            pendingForwardPosition = -1;
                            return;
                        }
                        logDebug("Position: Skip seconds fallback-" + newPos);
                    }
                    pendingBackwardPosition = newPos;
                    pendingForwardPosition = -1;
                }

                // Infinite fractions are never sent; negative ones are clamped to 0 and fractions
                // above 1 pass through unchanged.
                if (newPos != Double.POSITIVE_INFINITY) {
                    if (newPos < 0) {
                        newPos = 0;
                    }
                    logDebug("Position: Setting position " + newPos);

                    mediaPlayer.setPosition(newPos);

                    logDebug("Position: Setting position done " + mediaPlayer.getPosition());

                    notifyPlayerEvent(PlayerEvent.MOVIEPOSITION_SET);
                }
            }
        }

        // Updated on every call that reaches here, including calls without a player.
        lastSkipTime = new Date().getTime();
    }

    /**
     * Returns the same settings field that the option builders use as the caching value.
     */
    @Override
    public final int getVideoCountX() {
        return playerSettings.state;
    }

    /**
     * Stops playback without releasing the player; onStopFinished or releasePlayer does that.
     * Errors and exceptions from libVLC are caught and only logged, and STOPPED is still sent
     * unless stopNotified is set.
     */
    @Override
    public final void releaseResources() {
        if (mediaPlayer != null) {
            try {
                logDebug("stopMedia");

                // Set before stopping so the resulting Stopped event skips checkSettings.
                stopping = true;

                // The position is saved only while paused and only if the player was not yet
                // released.
                if (isPaused() && !mediaPlayer.isReleased()) {
                    savePosition();
                }

                // Views and the vout callback are removed before stop so no surface callbacks
                // arrive for the stopped player.
                if (mediaPlayer.getVLCVout().areViewsAttached()) {
                    logDebug("Detaching views");

                    mediaPlayer.getVLCVout().detachViews();
                }
                mediaPlayer.getVLCVout().removeCallback(this);
                mediaPlayer.stop();
            } catch (Error error) {
                onLog("Error stopping media");
            } catch (Exception exception) {
                onLog("Exception stopping media");
            }

            logDebug("stopMedia finished");
            if (!stopNotified) {
                notifyPlayerEvent(PlayerEvent.STOPPED);
            }
        }
    }

    /**
     * Matches the current audio track id against getAudioTracks labels; null when none matches.
     */
    @Override
    public final String getCurrentAudioName() {
        int currentIndex = getCurrentIndex();
        for (IndexedLabel audioTrack : getAudioTracks()) {
            if (audioTrack != null && audioTrack.index == currentIndex) {
                return audioTrack.label;
            }
        }
        return null;
    }

    /**
     * Runs checkSettings through getLengthSeconds(false) on every call.
     */
    @Override
    public final long getDuration() {
        return getLengthSeconds(false);
    }

    /**
     * Returns position plus twice value over duration; callers pass a halved value, e.g. (0, 3600,
     * 450) gives 0.25. A duration of 0 gives an infinite result, or NaN when value is also 0,
     * which setTrackAndPosition checks for.
     */
    public final float computeSeekPosition(float position, int duration, int value) {
        float percentage = ((float) value) / duration;

        logDebug("Position: " + position + " + Percentage " + percentage + "(Sec: " + value + "/Duration: " + duration + ")");

        return position + percentage + percentage;
    }

    @Override
    public final String getAppName() {
        return "libVLC";
    }

    /**
     * True only after startPlayback handed the media to a cast device; the local play path clears
     * it.
     */
    @Override
    public final boolean isInitialized() {
        return castActive;
    }

    /**
     * True when the player lists a teletext subtitle track.
     */
    @Override
    public final boolean isReady() {
        return getTeletextTrackId() != -1;
    }

    /**
     * Reloads the current URL through replaceMedia.
     */
    @Override
    public final void onPlaybackReady() {
        replaceMedia();
    }

    /**
     * Stays false while replaceMedia's loading flag is set, even if libVLC is already playing.
     */
    @Override
    public final boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying() && !loading;
    }

    @Override
    public final void onLog(String s) {
        super.onLog(getPlayerLabel() + " " + s);
    }

    /**
     * Passed straight to libVLC, which expects microseconds; nothing happens without a player.
     */
    @Override
    public final void setAudioDelay(long delay) {
        if (mediaPlayer != null) {
            mediaPlayer.setAudioDelay(delay);
        }
    }

    /**
     * Builds the engine only when none exists, from settings fields reused under other names, e.g.
     * retryCount as the loop-filter value and url as the subtitle font size. The player is always
     * replaced: an existing one is stopped and released, errors ignored. Needs contextRef and
     * playerSettings from initPlayer.
     */
    public final void initLibVlcAndPlayer() {
        mediaCodecNative = false;

        if (libVlc == null) {
            final Context thisActivity = contextRef.get();

            int cachingValue = playerSettings.state;
            int threads = playerSettings.retryCount;
            boolean dropFrames = playerSettings.playing;
            boolean useTimeStretch = playerSettings.released;
            int settingsAudioResampler = playerSettings.width;
            boolean deintMode = playerSettings.seekable;
            int vout = playerSettings.height;
            boolean debug = playerSettings.buffering;
            boolean isLowEndDevice = playerSettings.ended;
            final String chroma = playerSettings.title;
            final String subtitleOptions = playerSettings.url;
            final boolean subtitleOptionsBold = playerSettings.hasSubtitles;
            final boolean subtitleOverlayBackground = playerSettings.hasAudio;
            final boolean videostats = playerSettings.hasVideo;
            final String deintModeSetting = playerSettings.subtitleLanguage;
            final boolean preview = playerSettings.loop;
            final boolean hqPreview = playerSettings.shuffle;
            int conversionQ = playerSettings.volume;
            final boolean hardwareDecode = playerSettings.hardwareDecode;
            final boolean telxHide = playerSettings.telxHide;

            ArrayList<String> options = new ArrayList<String>(50);

            // Low-end devices get a fixed profile: OpenGL ES output, fast decoding, 8 decoder
            // threads with 4 or more cores, skipped IDCT, soxr resampling, caching 1000, frame
            // dropping and time stretching on, deinterlacing off.
            if (isLowEndDevice) {
                final int cpuCount = Runtime.getRuntime().availableProcessors();
                Log.i("VLC-Options", "CPU Count " + cpuCount);
                options.add("--vout=gles2,none");
                options.add("--avcodec-fast");
                options.add("1");
                if (cpuCount >= 4) {
                    options.add("--avcodec-threads");
                    options.add("8");
                }
                options.add("--avcodec-skip-idct");
                options.add("1");
                options.add("--audio-resampler");
                options.add("soxr");
                cachingValue = 1000;
                threads = 4; // loop filter
                deintMode = false;
                dropFrames = true;
                useTimeStretch = true;
            } else {
                // threads ends up as the loop-filter value passed later. 0 means automatic:
                // missing or unparsable specs give -1, ARMv6 without ARMv7 or MIPS gives 4, more
                // than two cores at 1200 or more gives 1, anything else 3. Values 1 to 3 are kept
                // and all others become -1.
                if (threads == 0) {
                    try {
                        VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();

                        if (specs == null) {
                            threads = -1;
                        } else if ((specs.hasArmV6 && !(specs.hasArmV7)) || specs.hasMips) {
                            threads = 4;

                        } else if (specs.frequency >= 1200 && specs.processors > 2) {

                            threads = 1;

                        } else if (specs.bogoMIPS >= 1200 && specs.processors > 2) {
                            threads = 1;
                        } else if (specs.processors > 2) {
                            threads = 3;
                        } else {
                            threads = 3;
                        }
                    } catch (NumberFormatException e) {
                        threads = -1;
                    }
                } else if (threads == 1) {
                    threads = 1;
                } else if (threads == 2) {
                    threads = 2;
                } else if (threads == 3) {
                    threads = 3;
                } else {
                    threads = -1;
                }

                if (vout == -1) {
                    // The Boolean is either TRUE, for the MSM8960 board, or null, so automatic
                    // mode only ever picks vout 1; on other boards no vout option is added.
                    Boolean videoMSM8960 = DeviceInfo.getSystemProperty("ro.product.board") != null && "MSM8960".equalsIgnoreCase(DeviceInfo.getSystemProperty("ro.product.board")) ? Boolean.TRUE : null;
                    if (videoMSM8960 != null) {
                        vout = videoMSM8960 ? 1 : 0;
                    }
                }

                if (vout != -1) {
                    if (vout == 1) {
                        options.add("--vout=gles2,none");
                    } else if (vout == 0) {
                        options.add("--vout=android_display,none");
                    }
                }

                options.add("--audio-resampler");

                // Automatic mode picks soxr for models starting with "AFT" or for more than two
                // cores, else ugly; 0 and 1 choose soxr and ugly directly.
                if (settingsAudioResampler == -1) {
                    VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();
                    if (android.os.Build.MODEL != null && android.os.Build.MODEL.toUpperCase().startsWith("AFT")) {
                        options.add("soxr");
                    }else if (specs != null && specs.processors > 2) {
                        options.add("soxr");
                    }else {
                        options.add("ugly");
                    }
                } else if (settingsAudioResampler == 0) {
                    options.add("soxr");
                } else if (settingsAudioResampler == 1) {
                    options.add("ugly");
                }
            }

            options.add("--http-reconnect");
            options.add("--sout-keep");
            // Time stretching follows the setting, which the low-end profile forces on.
            if (useTimeStretch) {
                options.add("--audio-time-stretch");
            } else {
                options.add("--no-audio-time-stretch");
            }
            options.add("--avcodec-skiploopfilter");
            options.add("" + threads);
            // One caching value, in milliseconds, serves network, live and stream-output muxing;
            // the low-end profile replaces it with 1000.
            options.add("--network-caching=" + cachingValue);
            options.add(("--live-caching=" + cachingValue));
            options.add("--sout-mux-caching=" + cachingValue);
            // Debug or telxHide gives the most verbose log level; otherwise statistics mode raises
            // verbosity a little.
            if(debug || telxHide) {
                options.add("-vvvvv");
            } else if (videostats) {
                options.add("-vvv");
            }

            if (videostats) {
                options.add("--stats");
            }

            // Deinterlacing uses the mode string from the subtitleLanguage field, given both as
            // key=value and as separate arguments.
            if (deintMode) {
                /* add deinterlace options */
                options.add("--video-filter=deinterlace");
                options.add("--deinterlace-mode=" + deintModeSetting);
                options.add("--vout-filter=" + deintModeSetting);
                options.add("--deinterlace-mode");
                options.add(deintModeSetting);
            }

            // Font size and color come from the url and title settings fields; subtitle background
            // opacity is 128 or 0.
            options.add("--freetype-rel-fontsize=" + subtitleOptions);

            if (subtitleOptionsBold) {
                options.add("--freetype-bold");
            }

            options.add("--freetype-color=" + chroma);

            if (subtitleOverlayBackground) {
                options.add("--freetype-background-opacity=128");
            } else {
                options.add("--freetype-background-opacity=0");
            }

            // Drop-frames lets the decoder hurry and pass on corrupted frames, trading quality for
            // keeping up.
            if (dropFrames) {
                options.add("--avcodec-hurry-up");
                options.add("1");

                options.add("--avcodec-corrupted");
                options.add("1");
            }

            // Engine-wide cast output settings; applyMediaOptions repeats them per medium.
            if (preview) {
                if (hqPreview) {
                    options.add("--sout-chromecast-audio-passthrough");
                } else {
                    options.add("--no-sout-chromecast-audio-passthrough");
                }
                options.add("--sout-chromecast-conversion-quality=" + conversionQ);
            }

            if(hardwareDecode) {
                options.add("--mediacodec-m2hw");
            }

            // Teletext hiding is only requested when the cast preview flag is off.
            if (!preview && telxHide) {
                options.add("--telx-hide");
            }

            Log.i("VLC-Options", options.toString());

            libVlc = new LibVLC(thisActivity, options);
        }

        // The old player belongs to the engine it was created with, so it is stopped and released
        // before the new one is bound to the current engine; the new one gets its event listener
        // in startPlayback.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }
        mediaPlayer = new MediaPlayer(libVlc);
    }

    /**
     * Returns the player's current spu track id, the same value as getSubtitleTrack, or -1 without
     * a player.
     */
    @Override
    public final Integer getAudioTrackId() {
        return mediaPlayer != null ? mediaPlayer.getSpuTrack() : -1;
    }

    @Override
    public final View getSurfaceOverlay() {
        return playerSettings.getSubtitlesSurfaceView();
    }

    @Override
    public final SurfaceView getSurfaceView() {
        return playerSettings.getVideoSurfaceView();
    }

    /**
     * Only the fraction is used; a fraction of 1 restarts at 0 through setPositionFraction.
     */
    @Override
    public final void setTimeshiftPosition(long position, float progrTime) {
        setPositionFraction(progrTime);
    }

    /**
     * Returns the player's current audio delay, or 0 without a player.
     */
    @Override
    public final long getTimeshiftDuration() {
        return mediaPlayer != null ? mediaPlayer.getAudioDelay() : 0;
    }

    /**
     * Returns the player's current audio track id, the same value as getCurrentIndex, or -1
     * without a player.
     */
    @Override
    public final Integer getSelectedSubtitle() {
        return mediaPlayer != null ? mediaPlayer.getAudioTrack() : -1;
    }

    @Override
    public final int getCurrentIndex() {
        return mediaPlayer != null ? mediaPlayer.getAudioTrack() : -1;
    }

    @Override
    public final int getSubtitleTrack() {
        return mediaPlayer != null ? mediaPlayer.getSpuTrack() : -1;
    }

    /**
     * Adds the same mode label as logDebug before passing the message to the base class.
     */
    @Override
    public final void logError(String error) {
        String prfx = getPlayerLabel() + " ";

        super.logError(prfx + error);
    }
}
