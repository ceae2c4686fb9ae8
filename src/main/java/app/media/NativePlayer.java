package app.media;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import app.player.BasePlayerActivity;
import app.player.IndexedLabel;
import app.player.NullPlayer;
import app.player.PlayerEvent;
import app.player.PlayerListener;
import app.player.PlayerState;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamplayer.exo.ui.SubtitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The ExoPlayer engine: plays the stream of the engine ({@link #resolveUrlPlaceholders()}) through an ExoPlayer on the
 * surface the activity hands over, and reports its states as {@link PlayerEvent}s like the libVLC engine does. HLS goes
 * through {@link HttpDataSourceFactory}, everything else (TS streams, files) as a progressive source; the decoders come
 * from {@link FilteringDecoderSelector} when hardware decoding is forced, else from {@link LoggingDecoderSelector}.
 * The engine's methods keep the meanings the libVLC engine gives them (positions as fractions, durations in seconds).
 */
public final class NativePlayer extends NullPlayer {

    public ExoPlayer exoPlayer;
    public DefaultTrackSelector trackSelector;
    public boolean released;
    public boolean started;
    public boolean videoHidden;
    /**
     * Kept as 0..100 even while there is no player, and applied on the first READY of each start.
     */
    public int volume = 100;
    public long audioDelayUs;
    public int videoWidthRaw;
    public int videoHeightRaw;
    public float pixelRatio = 1f;
    /** The player's state as its listener last saw it, for the monitor tasks that ask from their own threads. */
    public volatile int playbackState = Player.STATE_IDLE;
    /**
     * Like playbackState, these are read from other threads, so volatile keeps the listener's
     * writes visible there.
     */
    public volatile boolean playing;
    public volatile boolean failed;

    /**
     * This listener is removed before release, so a released player cannot report into the fields
     * of the next one.
     */
    public final Player.Listener playerEvents = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            playbackState = state;
            if (state == Player.STATE_BUFFERING) {
                logDebug("BUFFERING");
                // A rebuffer after the first READY is reported apart from the buffering before the
                // start.
                notifyPlayerEvent(started ? PlayerEvent.BUFFERING_AFTER_START : PlayerEvent.BUFFERING);
            } else if (state == Player.STATE_READY) {
                logDebug("READY");
                // Only the first READY of a start counts as PLAYING, and later READYs after a
                // rebuffer or seek send nothing. The stored volume is applied at this point.
                if (!started) {
                    started = true;
                    exoPlayer.setVolume(volume / 100f);
                    notifyPlayerEvent(PlayerEvent.PLAYING);
                }
            } else if (state == Player.STATE_ENDED) {
                logDebug("END REACHED");
                notifyPlayerEvent(PlayerEvent.END_REACHED);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playing = isPlaying;
            // PAUSED only when playback was switched off after the start. A stall while buffering
            // also ends isPlaying but keeps play-when-ready on.
            if (!isPlaying && exoPlayer != null && !exoPlayer.getPlayWhenReady() && started) {
                logDebug("PAUSED");
                notifyPlayerEvent(PlayerEvent.PAUSED);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // This stays set until the next start or restart, and isSeekable reports true
            // meanwhile.
            failed = true;
            logError("ERROR " + error.getErrorCodeName() + " " + error.getMessage());
            notifyPlayerEvent(PlayerEvent.ERROR);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // A zero side would give a zero or infinite aspect ratio, so the last real size is
            // kept instead.
            if (videoSize.width == 0 || videoSize.height == 0) {
                return;
            }
            logDebug("ASPECT: onVideoSizeChanged " + videoSize.width + "/" + videoSize.height + "/" + videoSize.pixelWidthHeightRatio);
            videoWidthRaw = videoSize.width;
            videoHeightRaw = videoSize.height;
            pixelRatio = videoSize.pixelWidthHeightRatio;
            notifyPlayerEvent(PlayerEvent.SIZE_CHANGED);
            updateAspectRatio();
        }

        @Override
        public void onRenderedFirstFrame() {
            notifyPlayerEvent(PlayerEvent.VOUT);
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            SubtitleView subtitleView = playerSettings != null ? playerSettings.getSubtitleView() : null;
            if (subtitleView != null) {
                subtitleView.setCues(cueGroup.cues);
            }
        }
    };

    public NativePlayer(BasePlayerActivity basePlayerActivity) {
        super(basePlayerActivity);
    }

    @Override
    public void initPlayer(Context context, PlayerState playerSettings, PlayerListener playerListener) {
        // The settings, context and listener must be set before createPlayer, which reads all
        // three.
        this.playerSettings = playerSettings;
        // Held weakly, so the engine does not keep the context alive.
        contextRef = new WeakReference<Context>(context);
        listener = playerListener;
        pipMode = false;
        timeshiftMode = false;
        timeshiftActive = false;
        subtitlesMode = false;
        logDebug("initMediaPlayer ExoPlayer");
        createPlayer();
    }

    public void createPlayer() {
        Context context = contextRef.get();
        PlayerRenderersFactory renderersFactory = new PlayerRenderersFactory(context, this);
        // hardware mode 1 forces the hardware decoders, as it does for libVLC
        renderersFactory.setMediaCodecSelector(playerSettings.position == 1 ? new FilteringDecoderSelector(this) : new LoggingDecoderSelector(this));
        // With ready set, extension renderers are preferred over the built-in ones; otherwise only
        // the built-in renderers are used.
        renderersFactory.setExtensionRendererMode(playerSettings.ready
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // If a decoder fails to start, the next one the selector offered is tried.
        renderersFactory.setEnableDecoderFallback(true);

        trackSelector = new DefaultTrackSelector(context);
        if (playerSettings.error) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(true));
        }

        // state is the start buffer in ms, and 0 or less keeps ExoPlayer's default. Min and max
        // are raised to it so the start buffer never exceeds them; for example, 8000 gives a start
        // buffer of 8000 and at least 8000 after a rebuffer.
        int buffer = playerSettings.state > 0 ? playerSettings.state : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(Math.max(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, buffer), Math.max(DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, buffer),
                        buffer, Math.max(buffer, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS))
                .build();

        exoPlayer = new ExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        exoPlayer.addListener(playerEvents);
        exoPlayer.addAnalyticsListener(new PlayerEventLogger(this));
        released = false;
        // a new player: the states its released predecessor left (its listener was removed first) no longer hold
        playbackState = Player.STATE_IDLE;
        playing = false;
    }

    public MediaSource buildMediaSource(String url) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        // Matched case-insensitively: a playlist extension or a type=m3u8 parameter selects HLS,
        // and anything else is played as a progressive source.
        String lower = url.toLowerCase();
        if (lower.contains(".m3u8") || lower.contains("type=m3u8")) {
            return new HlsMediaSource.Factory(new HttpDataSourceFactory(this))
                    .setLoadErrorHandlingPolicy(new LoadErrorPolicy()).createMediaSource(mediaItem);
        }
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(contextRef.get(), "Exoplayer"))
                .setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new LoadErrorPolicy()).createMediaSource(mediaItem);
    }

    @Override
    public void startPlayback() {
        logDebug("Create and start stream: " + resolveUrlPlaceholders());
        // A player dropped by releasePlayer is built again before a new start.
        if (exoPlayer == null || released) {
            createPlayer();
        }
        // Reset for each start, so the next READY sends PLAYING again and the size getters fall
        // back to 1920x1080 until the new stream reports its size.
        started = false;
        failed = false;
        videoWidthRaw = 0;
        videoHeightRaw = 0;

        // the libVLC surfaces give way to the ExoPlayer one
        if (playerSettings.getVideoSurfaceView() != null) {
            playerSettings.getVideoSurfaceView().setVisibility(View.GONE);
        }
        if (playerSettings.getSubtitlesSurfaceView() != null) {
            playerSettings.getSubtitlesSurfaceView().setVisibility(View.GONE);
        }
        // The engine's own view is used when there is one, otherwise a raw Surface from the
        // settings; with neither, no video output is set.
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
            exoPlayer.setVideoSurfaceView(surfaceView);
        } else if (playerSettings.surface != null && playerSettings.surface.get() != null) {
            exoPlayer.setVideoSurface(playerSettings.surface.get());
        }

        String url = resolveUrlPlaceholders();
        // Without a URL the player stays idle and no PREPARING is sent.
        if (url != null) {
            onLog("Streaming: " + url);
            exoPlayer.setMediaSource(buildMediaSource(url));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            notifyPlayerEvent(PlayerEvent.PREPARING);
            updateAspectRatio();
        }
    }

    /** Opens the current stream again, after it got stuck. */
    public void restartStream() {
        if (exoPlayer != null && !released && resolveUrlPlaceholders() != null) {
            // The stuck load is stopped before the same URL is set again, and failed is cleared
            // since the restart is a fresh try.
            exoPlayer.stop();
            failed = false;
            exoPlayer.setMediaSource(buildMediaSource(resolveUrlPlaceholders()));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPlaybackReady() {
        restartStream();
    }

    @Override
    public String getMediaDescription() {
        return "ExoPlayer: " + (exoPlayer != null ? exoPlayer.getPlaybackState() : "");
    }

    /** Like libVLC's engine: true once the stream has ended or failed (or there is no player). */
    @Override
    public boolean isSeekable() {
        return exoPlayer == null || playbackState == Player.STATE_ENDED || failed;
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer != null && !released && playing;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        paused = true;
        notifyPlayerEvent(PlayerEvent.PAUSED);
    }

    @Override
    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
        paused = false;
        notifyPlayerEvent(PlayerEvent.PLAYING_AFTER_PAUSE);
    }

    @Override
    public long getTimeshiftDuration() {
        return audioDelayUs;
    }

    /** ExoPlayer has no audio delay: the value is kept for the settings bar. */
    @Override
    public void setAudioDelay(long delay) {
        audioDelayUs = delay;
    }

    @Override
    public int getVideoHeight() {
        return videoHeightRaw > 0 ? videoHeightRaw : 1080;
    }

    @Override
    public int getVideoWidth() {
        return videoWidthRaw > 0 ? videoWidthRaw : 1920;
    }

    @Override
    public float getPosition() {
        // Both TIME_UNSET and 0 give 0, which avoids a division by zero for live or not-yet-known
        // lengths.
        if (exoPlayer == null || exoPlayer.getDuration() == C.TIME_UNSET || exoPlayer.getDuration() <= 0) {
            return 0;
        }
        return exoPlayer.getCurrentPosition() / (float) exoPlayer.getDuration();
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET && exoPlayer.getDuration() > 0) {
            // Milliseconds to seconds, so 5400000 gives 5400. Without a known length, mediaMode is
            // used if it is positive.
            return exoPlayer.getDuration() / 1000;
        }
        return mediaMode > 0 ? mediaMode : 0;
    }

    @Override
    public long getCurrentPosition() {
        // Returns -1 when there is no player.
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : -1;
    }

    @Override
    public void seekTo(long positionMs) {
        if (exoPlayer != null) {
            // Negative targets, for example a skip back past the start, land at 0.
            exoPlayer.seekTo(Math.max(0, positionMs));
            notifyPlayerEvent(PlayerEvent.MOVIEPOSITION_SET);
        }
    }

    /** The volume, 0..100. */
    @Override
    public void setVolumeLevel(int newVolume) {
        volume = newVolume;
        if (exoPlayer != null) {
            logDebug("Setting audio volume to: " + newVolume);
            // The value is stored as given but clamped at 0 when applied; 50 gives 0.5.
            exoPlayer.setVolume(Math.max(0, newVolume) / 100f);
        }
    }

    @Override
    public int getVolumeLevel() {
        // Returns 0 without a player, even when a volume is stored.
        return exoPlayer != null ? Math.round(exoPlayer.getVolume() * 100) : 0;
    }

    /** Seeks to this second of the medium. */
    @Override
    public void seekToSecond(int seconds) {
        logDebug("Position: Seek to " + seconds);
        seekTo(seconds * 1000L);
    }

    @Override
    public void setTimeshiftPosition(long position, float fraction) {
        if (exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET) {
            // A fraction of exactly 1 seeks to the start, not the end; otherwise 0.25 of 3600000
            // ms seeks to 900000. position is not used.
            seekTo((long) (exoPlayer.getDuration() * (fraction == 1 ? 0 : fraction)));
        }
    }

    /** Skips {@code value} seconds. */
    @Override
    public void setTrackAndPosition(int value, boolean skip, long lastTimePaused) {
        if (exoPlayer != null) {
            onLog("Position: Skip seconds " + value + " Current: " + exoPlayer.getCurrentPosition());
            // value may be negative for a skip back.
            long newTime = exoPlayer.getCurrentPosition() + value * 1000L;
            long duration = exoPlayer.getDuration();
            // A skip to or past the end lands 3 s before it instead; an end of 600000 gives
            // 597000, and seekTo clamps short media at 0.
            if (duration != C.TIME_UNSET && newTime >= duration) {
                newTime = duration - 3000;
            }
            seekTo(newTime);
        }
    }

    @Override
    public int getBufferSize() {
        return exoPlayer != null ? (int) (exoPlayer.getCurrentPosition() / 1000) : 0;
    }

    @Override
    public float getFrameRate() {
        float frameRate = 0;
        Float position = (Float) savedPositions.get(mediaUrl);
        // Saved fractions of 0.98 or more count as watched to the end and give 0, as does no saved
        // entry.
        if (position != null && !(position >= 0.98)) {
            frameRate = position;
        }
        return frameRate;
    }

    /** Teletext pages aren't decoded by ExoPlayer. */
    @Override
    public boolean setPaused(boolean playTeletext) {
        return false;
    }

    public ArrayList<Tracks.Group> getGroups(int trackType) {
        ArrayList<Tracks.Group> groups = new ArrayList<>();
        if (exoPlayer != null) {
            for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
                // Empty groups are left out, so the list indexes here match those of the track
                // lists and selectGroup.
                if (group.getType() == trackType && group.length > 0) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    public String getTrackLabel(Format format) {
        StringBuilder label = new StringBuilder();
        if (format.label != null) {
            // Example result: "Main [deu] (ac3)". A null language prints as "null", and only the
            // MIME subtype is kept.
            label.append(format.label).append(' ');
        }
        label.append('[').append(format.language).append(']');
        if (format.sampleMimeType != null && format.sampleMimeType.contains("/")) {
            label.append(" (").append(format.sampleMimeType.substring(format.sampleMimeType.indexOf('/') + 1)).append(')');
        }
        return label.toString();
    }

    public int getSelectedIndex(int trackType) {
        ArrayList<Tracks.Group> groups = getGroups(trackType);
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public boolean selectGroup(int trackType, int index) {
        if (exoPlayer == null) {
            return false;
        }
        ArrayList<Tracks.Group> groups = getGroups(trackType);
        // Out of range: a negative index switches the type off and succeeds, while a too-large one
        // enables the type again and fails.
        if (index < 0 || index >= groups.size()) {
            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(trackType, index < 0).build());
            return index < 0;
        }
        exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(trackType, false)
                .setOverrideForType(new TrackSelectionOverride(groups.get(index).getMediaTrackGroup(), 0)).build());
        return true;
    }

    @Override
    public ArrayList<IndexedLabel> getSubtitleTracks() {
        ArrayList<IndexedLabel> tracks = new ArrayList<>();
        ArrayList<Tracks.Group> groups = getGroups(C.TRACK_TYPE_TEXT);
        for (int i = 0; i < groups.size(); i++) {
            tracks.add(new IndexedLabel(i, localizeSubtitle(getTrackLabel(groups.get(i).getTrackFormat(0)))));
        }
        // The "no subtitles" entry with index -1 always comes first, ahead of the tracks 0, 1 and
        // so on.
        tracks.add(0, new IndexedLabel(-1, contextRef.get().getString(R.string.no_subtitles_short)));
        return tracks;
    }

    @Override
    public ArrayList<IndexedLabel> getAudioTracks() {
        ArrayList<IndexedLabel> tracks = new ArrayList<>();
        ArrayList<Tracks.Group> groups = getGroups(C.TRACK_TYPE_AUDIO);
        for (int i = 0; i < groups.size(); i++) {
            tracks.add(new IndexedLabel(i, localizeAudioTrack(getTrackLabel(groups.get(i).getTrackFormat(0)), audioTrackHint)));
        }
        // While no audio groups are known, a "disable" entry and a placeholder for track 1 (index
        // 0) are offered.
        if (tracks.size() == 0) {
            tracks.add(0, new IndexedLabel(-1, contextRef.get().getString(R.string.disable_audio)));
            tracks.add(1, new IndexedLabel(0, contextRef.get().getString(R.string.audio_track) + " 1"));
        }
        return tracks;
    }

    /** Selects the subtitle track of this index; -1 switches subtitles off. */
    @Override
    public boolean setSubtitleTrack(int trackId) {
        boolean result = selectGroup(C.TRACK_TYPE_TEXT, trackId);
        onLog("Setting subtitle track " + trackId + ": " + result);
        return result;
    }

    /** Selects the audio track of this index. */
    @Override
    public boolean selectTrack(int id) {
        boolean result = selectGroup(C.TRACK_TYPE_AUDIO, id);
        onLog("Setting audio track " + id + ": " + result);
        return result;
    }

    /** The selected subtitle track. */
    @Override
    public Integer getAudioTrackId() {
        return getSelectedIndex(C.TRACK_TYPE_TEXT);
    }

    /** The selected audio track. */
    @Override
    public Integer getSelectedSubtitle() {
        return getSelectedIndex(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public int getCurrentIndex() {
        return getSelectedIndex(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public int getSubtitleTrack() {
        return getSelectedIndex(C.TRACK_TYPE_TEXT);
    }

    @Override
    public String getCurrentAudioName() {
        int currentIndex = getCurrentIndex();
        for (IndexedLabel audioTrack : getAudioTracks()) {
            if (audioTrack != null && audioTrack.index == currentIndex) {
                return audioTrack.label;
            }
        }
        return null;
    }

    /** Shows (true) or hides (false) the video, as the libVLC engine does. */
    @Override
    public void setMuted(boolean showVideo) {
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            videoHidden = !showVideo;
            if (showVideo) {
                updateAspectRatio();
            } else {
                // Hidden through a 0x0 layout size; showing the video again restores the size
                // through updateAspectRatio.
                surfaceView.getLayoutParams().width = 0;
                surfaceView.getLayoutParams().height = 0;
                surfaceView.requestLayout();
            }
        }
    }

    @Override
    public void updateAspectRatio() {
        // While the video is hidden, size changes leave it at 0x0.
        if (!videoHidden) {
            super.updateAspectRatio();
        }
    }

    @Override
    public double getAspectRatio() {
        if (videoWidthRaw > 0 && videoHeightRaw > 0) {
            // The pixel ratio widens the stored size: 720x576 with 1.4222 gives 1024/576, about
            // 1.78. Without a size, 16:9 is assumed.
            return videoWidthRaw * (double) pixelRatio / videoHeightRaw;
        }
        return 16 / 9.0;
    }

    @Override
    public void applyVideoSize(int surfaceWidth, int surfaceHeight) {
        logDebug("ASPECT: resizeSurfaceFrame: " + surfaceWidth + "/" + surfaceHeight);
        if (exoPlayer != null) {
            // Fits the whole picture into the surface; applyMatchSize instead fills the surface
            // and crops.
            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
        notifyPlayerEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    @Override
    public void applyMatchSize(int surfaceWidth, int surfaceHeight) {
        logDebug("ASPECT: Surface Fit Screen");
        if (exoPlayer != null) {
            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
        notifyPlayerEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    @Override
    public int getVideoCountX() {
        return playerSettings != null ? playerSettings.state : 0;
    }

    @Override
    public void releaseResources() {
        if (exoPlayer != null) {
            logDebug("stopMedia");
            // A paused stream's position is saved before stopping, so that it is not lost.
            if (isPaused()) {
                savePosition();
            }
            exoPlayer.stop();
            SubtitleView subtitleView = playerSettings != null ? playerSettings.getSubtitleView() : null;
            if (subtitleView != null) {
                // Cues still on screen are cleared so they do not remain after the stop.
                subtitleView.setCues(null);
            }
            notifyPlayerEvent(PlayerEvent.STOPPED);
        }
    }

    @Override
    public void releasePlayer(boolean playerReleased) {
        onLog("releaseMedia");
        if (playerReleased) {
            if (exoPlayer != null) {
                // The listener is removed first, so the release cannot change the states the next
                // player starts from.
                exoPlayer.removeListener(playerEvents);
                exoPlayer.release();
                exoPlayer = null;
            }
            // Set even when there was no player, so that startPlayback builds a new one.
            released = true;
        }
    }

    @Override
    public void onStopFinished() {
        releasePlayer(true);
    }

    @Override
    public String getAppName() {
        return "ExoPlayer";
    }

    /** No cast session runs through ExoPlayer. */
    @Override
    public boolean isInitialized() {
        return false;
    }

    /** No teletext track is decoded by ExoPlayer. */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public SurfaceView getSurfaceView() {
        return playerSettings != null ? playerSettings.getSecondarySurfaceView() : null;
    }

    @Override
    public View getSurfaceOverlay() {
        return playerSettings != null ? playerSettings.getSubtitleView() : null;
    }

    public String getPlayerLabel() {
        return pipMode ? "ExoPlayer PiP" : "ExoPlayer";
    }

    @Override
    public void logDebug(String message) {
        if (listener != null && listener.isLoggingEnabled()) {
            listener.onLog(getPlayerLabel() + " " + message);
        }
    }

    @Override
    public void onLog(String message) {
        super.onLog(getPlayerLabel() + " " + message);
    }

    @Override
    public void logError(String error) {
        super.logError(getPlayerLabel() + " " + error);
    }
}
