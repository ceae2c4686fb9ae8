package app.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.Size;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * The base of the app's players (libVLC's {@code VlcPlayer}, ExoPlayer's {@code NativePlayer}): the engine of
 * {@link PlaybackEngine} seen as an ExoPlayer {@link Player}. {@link NullPlayer} answers the state queries of a player
 * whose media the engine itself handles; this class adds what ExoPlayer's {@code BasePlayer} adds (it can't extend it:
 * BasePlayer makes isPlaying/pause/seekTo final, which the engine declares) and maps play, volume and release on the
 * engine. Playlists, tracks and surfaces are the engine's own, so the Player calls for them do nothing.
 */
public abstract class AbstractMediaPlayer extends PlaybackEngine implements Player {

    public boolean paused;
    public String audioTrackHint;
    /**
     * Scratch window reused by every timeline lookup below. Each lookup overwrites it, so read
     * what you need from it before the next one.
     */
    public final Timeline.Window window = new Timeline.Window();

    public AbstractMediaPlayer(BasePlayerActivity activity) {
        super(activity);
    }

    /** Continues after a pause. */
    public abstract void resume();

    public abstract void setAudioDelay(long delay);

    /**
     * Both the notification's start (see NotificationContext) and Player.play continue playback
     * through resume().
     */
    @Override
    public void start() {
        resume();
    }

    @Override
    public final void play() {
        resume();
    }

    @Override
    public final void release() {
        // Resources are freed first, then the engine player is released.
        releaseResources();
        releasePlayer(true);
    }

    @Override
    public final float getVolume() {
        // The engine keeps volume as a level out of 100 and Player uses 0.0 to 1.0, so a level of
        // 57 reads 0.57.
        return getVolumeLevel() / 100f;
    }

    @Override
    public final void setVolume(float volume) {
        // Rounded to the nearest level: 0.574 becomes 57 and 0.576 becomes 58.
        setVolumeLevel(Math.round(volume * 100));
    }

    @Override
    public final void setMediaItems(List<MediaItem> mediaItems) {
    }

    @Override
    public final void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
    }

    @Override
    public final void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
    }

    @Override
    public final void setMediaItem(MediaItem mediaItem) {
    }

    @Override
    public final void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    }

    @Override
    public final void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
    }

    @Override
    public final void addMediaItem(MediaItem mediaItem) {
    }

    @Override
    public final void addMediaItem(int index, MediaItem mediaItem) {
    }

    @Override
    public final void addMediaItems(List<MediaItem> mediaItems) {
    }

    @Override
    public final void addMediaItems(int index, List<MediaItem> mediaItems) {
    }

    @Override
    public final void moveMediaItem(int currentIndex, int newIndex) {
    }

    @Override
    public final void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
    }

    @Override
    public final void replaceMediaItem(int index, MediaItem mediaItem) {
    }

    @Override
    public final void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) {
    }

    @Override
    public final void removeMediaItem(int index) {
    }

    @Override
    public final void removeMediaItems(int fromIndex, int toIndex) {
    }

    @Override
    public final void clearMediaItems() {
    }

    @Override
    public final boolean canAdvertiseSession() {
        return true;
    }

    @Override
    public final Player.Commands getAvailableCommands() {
        return Player.Commands.EMPTY;
    }

    @Override
    public final void seekToDefaultPosition() {
        seekToDefaultPosition(getCurrentMediaItemIndex());
    }

    /** Seeks to this position (ms) of the medium, through the fraction the engine seeks by. */
    @Override
    public void seekTo(long positionMs) {
        // Only a fraction reaches the engine: the position in seconds over getDuration(). For
        // example, 90,000 ms against 180 gives 0.5. A duration of zero or below, including
        // C.TIME_UNSET, drops the seek.
        long durationSeconds = getDuration();
        if (durationSeconds > 0) {
            setTimeshiftPosition(positionMs, positionMs / 1000f / durationSeconds);
        }
    }

    @Override
    public final void seekTo(int mediaItemIndex, long positionMs) {
        // The index is ignored, so the seek stays within the current medium.
        seekTo(positionMs);
    }

    @Override
    public final long getSeekBackIncrement() {
        return C.DEFAULT_SEEK_BACK_INCREMENT_MS;
    }

    @Override
    public final void seekBack() {
        // Clamped at 0, so seeking back from 3 s with a 5 s increment lands at the start.
        seekTo(Math.max(getCurrentPosition() - getSeekBackIncrement(), 0));
    }

    @Override
    public final long getSeekForwardIncrement() {
        return C.DEFAULT_SEEK_FORWARD_INCREMENT_MS;
    }

    @Override
    public final void seekForward() {
        seekTo(getCurrentPosition() + getSeekForwardIncrement());
    }

    @Override
    public final boolean hasPrevious() {
        return hasPreviousMediaItem();
    }

    @Override
    public final boolean hasPreviousWindow() {
        return hasPreviousMediaItem();
    }

    @Override
    public final void previous() {
        seekToPreviousMediaItem();
    }

    @Override
    public final void seekToPreviousWindow() {
        seekToPreviousMediaItem();
    }

    @Override
    public final void seekToPreviousMediaItem() {
        int previous = getPreviousMediaItemIndex();
        // C.INDEX_UNSET means an empty timeline or no previous item under the repeat and shuffle
        // modes. The position is then left unchanged.
        if (previous != C.INDEX_UNSET) {
            seekToDefaultPosition(previous);
        }
    }

    @Override
    public final long getMaxSeekToPreviousPosition() {
        return C.DEFAULT_MAX_SEEK_TO_PREVIOUS_POSITION_MS;
    }

    @Override
    public final void seekToPrevious() {
        // Within the first getMaxSeekToPreviousPosition() ms, and only when there is a previous
        // item, this jumps to that item. Later, or with no previous item, it restarts the current
        // one at 0.
        if (hasPreviousMediaItem() && getCurrentPosition() <= getMaxSeekToPreviousPosition()) {
            seekToPreviousMediaItem();
        } else {
            seekTo(0);
        }
    }

    @Override
    public final boolean hasNext() {
        return hasNextMediaItem();
    }

    @Override
    public final boolean hasNextWindow() {
        return hasNextMediaItem();
    }

    @Override
    public final void next() {
        seekToNextMediaItem();
    }

    @Override
    public final void seekToNextWindow() {
        seekToNextMediaItem();
    }

    @Override
    public final void seekToNextMediaItem() {
        int next = getNextMediaItemIndex();
        if (next != C.INDEX_UNSET) {
            seekToDefaultPosition(next);
        }
    }

    @Override
    public final void seekToNext() {
        // There is no restart fallback, unlike seekToPrevious: at the last item this does nothing.
        seekToNextMediaItem();
    }

    @Override
    public final void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public final void setPlaybackSpeed(float speed) {
        setPlaybackParameters(getPlaybackParameters() == null ? new PlaybackParameters(speed) : getPlaybackParameters().withSpeed(speed));
    }

    @Override
    public final TrackSelectionParameters getTrackSelectionParameters() {
        return TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
    }

    @Override
    public final void setTrackSelectionParameters(TrackSelectionParameters parameters) {
    }

    @Override
    public final MediaMetadata getMediaMetadata() {
        MediaItem item = getCurrentMediaItem();
        // With no current item, this gives MediaMetadata.EMPTY and never null.
        return item == null ? MediaMetadata.EMPTY : item.mediaMetadata;
    }

    @Override
    public final MediaMetadata getPlaylistMetadata() {
        return MediaMetadata.EMPTY;
    }

    @Override
    public final void setPlaylistMetadata(MediaMetadata mediaMetadata) {
    }

    @Nullable
    @Override
    public final Object getCurrentManifest() {
        Timeline timeline = getCurrentTimeline();
        // Null when the timeline is empty; otherwise the manifest of the window at the current
        // index.
        return timeline.isEmpty() ? null : timeline.getWindow(getCurrentMediaItemIndex(), window).manifest;
    }

    @Override
    public final int getCurrentWindowIndex() {
        return getCurrentMediaItemIndex();
    }

    @Override
    public final int getNextWindowIndex() {
        return getNextMediaItemIndex();
    }

    @Override
    public final int getNextMediaItemIndex() {
        Timeline timeline = getCurrentTimeline();
        // The next index follows the engine's repeat and shuffle modes. An empty timeline gives
        // C.INDEX_UNSET.
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getNextWindowIndex(getCurrentMediaItemIndex(), getRepeatMode(), getShuffleModeEnabled());
    }

    @Override
    public final int getPreviousWindowIndex() {
        return getPreviousMediaItemIndex();
    }

    @Override
    public final int getPreviousMediaItemIndex() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getPreviousWindowIndex(getCurrentMediaItemIndex(), getRepeatMode(), getShuffleModeEnabled());
    }

    @Nullable
    @Override
    public final MediaItem getCurrentMediaItem() {
        Timeline timeline = getCurrentTimeline();
        return timeline.isEmpty() ? null : timeline.getWindow(getCurrentMediaItemIndex(), window).mediaItem;
    }

    @Override
    public final int getMediaItemCount() {
        return getCurrentTimeline().getWindowCount();
    }

    @Override
    public final MediaItem getMediaItemAt(int index) {
        // There is no empty check here, so index must lie between 0 and getMediaItemCount() - 1.
        return getCurrentTimeline().getWindow(index, window).mediaItem;
    }

    @Override
    public final long getBufferedPosition() {
        // Position plus the engine's total buffered duration, so this can pass the duration;
        // getBufferedPercentage clamps it.
        return getCurrentPosition() + getTotalBufferedDuration();
    }

    @Override
    public final int getBufferedPercentage() {
        long duration = getDuration();
        // Clamped to 0–100, and a zero or unknown duration gives 0. For example, 30,000 + 15,000
        // buffered over 90,000 gives 50.
        return duration <= 0 ? 0 : (int) Math.max(0, Math.min(100, getBufferedPosition() * 100 / duration));
    }

    @Override
    public final boolean isCurrentWindowDynamic() {
        return isCurrentMediaItemDynamic();
    }

    @Override
    public final boolean isCurrentMediaItemDynamic() {
        Timeline timeline = getCurrentTimeline();
        return !timeline.isEmpty() && timeline.getWindow(getCurrentMediaItemIndex(), window).isDynamic;
    }

    @Override
    public final boolean isCurrentWindowLive() {
        return isCurrentMediaItemLive();
    }

    @Override
    public final boolean isCurrentMediaItemLive() {
        // Live comes from the engine's own flag, not from the timeline window.
        return live;
    }

    @Override
    public final long getCurrentLiveOffset() {
        return C.TIME_UNSET;
    }

    @Override
    public final boolean isCurrentWindowSeekable() {
        return isCurrentMediaItemSeekable();
    }

    @Override
    public final boolean isCurrentMediaItemSeekable() {
        Timeline timeline = getCurrentTimeline();
        return !timeline.isEmpty() && timeline.getWindow(getCurrentMediaItemIndex(), window).isSeekable;
    }

    @Override
    public final int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public final int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public final long getContentDuration() {
        return getDuration();
    }

    @Override
    public final long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public final AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public final void clearVideoSurface(@Nullable Surface surface) {
    }

    @Override
    public final void setVideoSurface(@Nullable Surface surface) {
    }

    @Override
    public final void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    }

    @Override
    public final void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    }

    @Override
    public final void setVideoTextureView(@Nullable TextureView textureView) {
    }

    @Override
    public final void clearVideoTextureView(@Nullable TextureView textureView) {
    }

    @Override
    public final VideoSize getVideoSize() {
        return new VideoSize(getVideoWidth(), getVideoHeight());
    }

    @Override
    public final Size getSurfaceSize() {
        SurfaceView view = getSurfaceView();
        // Without a surface view, the size is Size.UNKNOWN.
        return view == null ? Size.UNKNOWN : new Size(view.getWidth(), view.getHeight());
    }

    @Override
    public final CueGroup getCurrentCues() {
        return CueGroup.EMPTY_TIME_ZERO;
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public final void setDeviceVolume(int volume) {
    }

    @Override
    public final void setDeviceVolume(int volume, int flags) {
    }

    @Override
    public final void increaseDeviceVolume(int flags) {
    }

    @Override
    public final void decreaseDeviceVolume(int flags) {
    }

    @Override
    public final void setDeviceMuted(boolean muted) {
    }

    @Override
    public final void setDeviceMuted(boolean muted, int flags) {
    }

    @Override
    public final void setRepeatMode(int repeatMode) {
    }

    @Override
    public final void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    }
}
