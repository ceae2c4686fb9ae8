/*
 * Base player whose ExoPlayer-style methods mostly do nothing. Listener, playback, surface and
 * volume calls are ignored, and queries return fixed values such as 0, false, null or -1. It is
 * abstract, so a subclass supplies whatever AbstractMediaPlayer still leaves open.
 */
package app.player;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;

public abstract class NullPlayer extends AbstractMediaPlayer {

    /**
     * setPlayWhenReady never changes this field, so it stays true unless code assigns it directly.
     */
    public boolean playWhenReady = true;

    public NullPlayer(BasePlayerActivity basePlayerActivity) {
        super(basePlayerActivity);
    }

    /**
     * 3 is Player.STATE_READY, so callers always see a ready player.
     */
    @Override
    public int getPlaybackState() {
        return 3;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void addListener(Player.Listener listener) {

    }

    @Override
    public void removeListener(Player.Listener listener) {

    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * The argument is ignored; getPlayWhenReady keeps returning the field.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {

    }

    @Override
    public void stop() {

    }

    @Override
    @Nullable
    public PlaybackException getPlayerError() {
        return null;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void clearVideoSurface() {

    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return false;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return null;
    }

    @Override
    public void increaseDeviceVolume() {

    }

    @Override
    public void decreaseDeviceVolume() {

    }

    @Override
    public int getRepeatMode() {
        return 0;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return 0;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    /**
     * Only logs the requested index; no seek takes place.
     */
    @Override
    public void seekToDefaultPosition(int windowIndex) {
        this.onLog("seekToDefaultPosition: " + windowIndex);
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return false;
    }

    /**
     * Returns false for every command, whatever the argument.
     */
    @Override
    public boolean isCommandAvailable(int windowIndex) {
        return false;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    /**
     * Builds a new EmptyTimeline on each call, giving one seekable window and no periods.
     */
    @Override
    public Timeline getCurrentTimeline() {
        return new EmptyTimeline();
    }

    @Override
    public int getDeviceVolume() {
        return 0;
    }

    @Override
    public boolean hasNextMediaItem() {
        return false;
    }

    @Override
    public Tracks getCurrentTracks() {
        return null;
    }

    @Override
    public Looper getApplicationLooper() {
        return null;
    }
    /**
     * Position queries here and in getContentPosition return -1, while getTotalBufferedDuration
     * returns 0.
     */
    @Override
    public long getCurrentPosition() {
        return -1;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public long getContentPosition() {
        return -1;
    }
}
