/*
 * Listens to player analytics callbacks and turns most of them into log lines with an analytics
 * prefix; it also acts as a stall watchdog. Routine events go through logEvent, which writes only
 * while the player's listener reports playing. Codec, sink, underrun, dropped-frame, load and
 * player errors go through logError, which always writes. Bandwidth estimates arm a two-second
 * check keyed on the player's resolved URL, and timeline changes clear that key, so a pending
 * check restarts the stream only if the key still matches the URL when it runs.
 */
package app.media;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.List;

final public class PlayerEventLogger implements AnalyticsListener {
    /**
     * logEvent and logError dereference it with no null check, so it must be set. Its listener
     * gates event logging, and its resolved URL, released flag and restart method drive the stall
     * check.
     */
    public final NativePlayer player;

    public PlayerEventLogger(NativePlayer player) {
        this.player = player;

    }

    /**
     * URL last seen by onBandwidthEstimate. It is null until the first estimate with a resolvable
     * URL and again after each timeline change. Pending checks compare against its value at the
     * moment they run, not at the moment they were posted.
     */
    public String lastUrl;

    /**
     * With a null listener, or while the listener reports not playing, the message is dropped
     * silently.
     */
    public final void logEvent(String message) {
        if(player.listener != null ? player.listener.isPlaying() : false)
            player.logDebug("Mediaplayer: Analytics: " + message);
    }

    /**
     * Writes whatever the listener or playing state, through the player's error log.
     */
    public final void logError(String message) {
        player.logError("Mediaplayer: Analytics: " + message);
    }

    @Override
    public void onAudioCodecError(AnalyticsListener.EventTime eventTime, Exception audioCodecError) {
        logError("onAudioCodecError " + audioCodecError);
    }

    /**
     * Left empty; the overload that also receives the initialization timestamp is the one that
     * logs the decoder name.
     */
    @Override
    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
    }

    @Override
    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEvent("onAudioDecoderInitialized " + decoderName);
    }

    @Override
    public void onAudioDecoderReleased(AnalyticsListener.EventTime eventTime, String decoderName) {
        logEvent("onAudioDecoderReleased: " + decoderName);
    }

    @Override
    public void onAudioDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent("onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent("onAudioEnabled " + decoderCounters);
    }

    @Override
    public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        logEvent("onAudioInputFormatChanged: " + format);
    }

    @Override
    public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format) {
    }

    @Override
    public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        logEvent("onAudioInputFormatChanged: " + playoutStartSystemTimeMs);
    }

    @Override
    public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {
        logError("onAudioSinkError " + audioSinkError);
    }

    @Override
    public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Sent as an error, so it appears even when not playing; only the buffer size is recorded,
        // not the two millisecond values.
        logError("onAudioUnderrun " + bufferSize);
    }

    @Override
    public void onAvailableCommandsChanged(AnalyticsListener.EventTime eventTime, Player.Commands availableCommands) {
        logEvent("onAvailableCommandsChanged: " + availableCommands);
    }

    @Override
    public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        logEvent("onBandwidthEstimate " + totalLoadTimeMs + "/" + totalBytesLoaded + "/" + bitrateEstimate);

        /* HANDLE TIMEOUTS :( */
        Handler h = new Handler();
        // Arms a check only when the resolved URL is non-null and differs from lastUrl, so
        // repeated estimates for the same URL post nothing new. The Handler created just above
        // posts to the looper of the thread that delivered this callback.
        if(player != null && player.resolveUrlPlaceholders() != null && !player.resolveUrlPlaceholders().equals(lastUrl)) {
            lastUrl = player.resolveUrlPlaceholders();
            // Runs once, 2000 ms later. Example: an estimate with URL A at t=0 sets lastUrl to A
            // and posts this check. If no timeline change cleared lastUrl and the player still
            // resolves A at t=2000, the stream is restarted.
            h.postDelayed(new Runnable() {
                public void run() {
                    // Recovery is skipped after release, after onTimelineChanged nulled lastUrl,
                    // or when the resolved URL now differs. Because lastUrl is read at run time,
                    // an earlier check also passes if a newer estimate moved lastUrl to the URL
                    // that is current at this moment.
                    if (!player.released && lastUrl != null && lastUrl.equals(player.resolveUrlPlaceholders())) {
                        logError("Stream seems to be stuck. Recovering: " + lastUrl);
                        player.restartStream();
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onCues(AnalyticsListener.EventTime eventTime, List cues) {
    }

    @Override
    public void onCues(AnalyticsListener.EventTime eventTime, CueGroup cueGroup) {
    }

    /**
     * A null counters object logs an empty string after the slash, for example "onDecoderDisabled
     * 2/", instead of an init count.
     */
    public void onDecoderDisabled(AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
        logEvent("onDecoderDisabled " + trackType + "/" + (decoderCounters != null ? decoderCounters.decoderInitCount : ""));
    }

    public void onDecoderEnabled(AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
        logEvent("onDecoderEnabled " + trackType + "/" + (decoderCounters != null ? decoderCounters.decoderInitCount : ""));
    }

    public void onDecoderInitialized(AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
        logEvent("onDecoderInitialized " + trackType + "/" + decoderName + "/" + initializationDurationMs);
    }

    public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType, Format format) {
        logEvent("onDecoderInputFormatChanged " + trackType + "/" + format);
    }

    @Override
    public void onDeviceInfoChanged(AnalyticsListener.EventTime eventTime, DeviceInfo deviceInfo) {
        logEvent("onDeviceInfoChanged " + deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(AnalyticsListener.EventTime eventTime, int volume, boolean muted) {
        logEvent("onDeviceVolumeChanged " + volume);
    }

    @Override
    public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
        logEvent("onDownstreamFormatChanged: " + mediaLoadData);
    }

    @Override
    public void onDrmKeysLoaded(AnalyticsListener.EventTime eventTime) {
        logEvent("onDrmKeysLoaded");
    }

    @Override
    public void onDrmKeysRemoved(AnalyticsListener.EventTime eventTime) {
        logEvent("onDrmKeysRemoved");
    }

    @Override
    public void onDrmKeysRestored(AnalyticsListener.EventTime eventTime) {
        logEvent("onDrmKeysRestored");
    }

    @Override
    public void onDrmSessionAcquired(AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public void onDrmSessionAcquired(AnalyticsListener.EventTime eventTime, int state) {
        logEvent("onDrmSessionAcquired " + state);
    }

    @Override
    public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception error) {
        logEvent("onDrmSessionManagerError " + error);
    }

    @Override
    public void onDrmSessionReleased(AnalyticsListener.EventTime eventTime) {
        logEvent("onDrmSessionReleased");
    }

    @Override
    public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
        // Sent as an error, so dropped frames are recorded even when the listener does not report
        // playing.
        logError("onDroppedVideoFrames " + droppedFrames + "/" + elapsedMs);
    }

    /**
     * Logs each event type in the batch as its integer id, one line per event. The Player argument
     * shadows the field and is not read, so gating still goes through the field's listener.
     */
    @Override
    public void onEvents(Player player, AnalyticsListener.Events events) {
        for(int i = 0; i < events.size(); i++) {
            logEvent("onEvents " + events.get(i));
        }
    }

    @Override
    public void onIsLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
        logEvent("onIsLoadingChanged: " + isLoading);
    }

    /**
     * Empty; loading changes are logged by onIsLoadingChanged.
     */
    @Override
    public void onLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(AnalyticsListener.EventTime eventTime, boolean isPlaying) {
        logEvent("onIsPlayingChanged: " + isPlaying);
    }

    @Override
    public void onLoadCanceled(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Only the load task id is logged, so the start, completion and cancel lines for one load
        // can be matched by that id.
        logEvent("onLoadCanceled: " + loadEventInfo.loadTaskId);
    }

    @Override
    public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        logEvent("onLoadCompleted: " + loadEventInfo.loadTaskId);
    }

    @Override
    public void onLoadError(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // The wasCanceled flag and the task id are not logged; every load error reaches the log
        // regardless of playing state.
        logError("onLoadError: " + error);
    }

    @Override
    public void onLoadStarted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        logEvent("onLoadStarted: " + loadEventInfo.loadTaskId);
    }

    @Override
    public void onMediaItemTransition(AnalyticsListener.EventTime eventTime, @Nullable MediaItem mediaItem, int reason) {
        // Only the transition reason is logged; the media item, which may be null, is not read.
        logEvent("onMediaItemTransition: " + reason);
    }

    @Override
    public void onMediaMetadataChanged(AnalyticsListener.EventTime eventTime, MediaMetadata mediaMetadata) {
        logEvent("onMediaMetadataChanged: " + mediaMetadata);
    }

    @Override
    public void onMetadata(AnalyticsListener.EventTime eventTime, Metadata metadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
        logEvent("onPlayWhenReadyChanged: " + playWhenReady);
    }

    @Override
    public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
        logEvent("onPlaybackParametersChanged: " + playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
        logEvent("onPlaybackStateChanged: " + state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(AnalyticsListener.EventTime eventTime, int playbackSuppressionReason) {
        logEvent("onPlaybackSuppressionReasonChanged: " + playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
        logError("onPlayerError: " + error);
    }

    @Override
    public void onPlayerErrorChanged(AnalyticsListener.EventTime eventTime, @Nullable PlaybackException error) {
        // A null error, as when an error is cleared, is logged as "onPlayerErrorChanged: null".
        logError("onPlayerErrorChanged: " + error);
    }

    @Override
    public void onPlayerReleased(AnalyticsListener.EventTime eventTime) {
        logEvent("onPlayerReleased");
    }

    @Override
    public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        logEvent("onPositionDiscontinuity: " + reason);
    }

    @Override
    public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        logEvent("onRenderedFirstFrame " + renderTimeMs);
    }

    public void onSeekProcessed(AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(AnalyticsListener.EventTime eventTime, boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height) {
        logEvent("onSurfaceSizeChanged " + width + "/" + height);
    }

    /**
     * Besides logging, clearing lastUrl disarms any pending stall check and lets the next
     * bandwidth estimate arm a new one, even for an unchanged URL.
     */
    @Override
    public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason) {
        logEvent("onTimelineChanged: " + reason);
        /* HANDLE TIMEOUTS :( */
        lastUrl = null;
    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
        logEvent("onTracksChanged: " + tracks);
    }

    @Override
    public void onUpstreamDiscarded(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
        logEvent("onUpstreamDiscarded: " + mediaLoadData);
    }

    @Override
    public void onVideoCodecError(AnalyticsListener.EventTime eventTime, Exception videoCodecError) {
        logError("onVideoCodecError " + videoCodecError);
    }

    @Override
    public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEvent("onVideoDecoderInitialized " + decoderName);
    }

    @Override
    public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
        logEvent("onVideoDecoderInitialized " + decoderName);
    }

    @Override
    public void onVideoDecoderReleased(AnalyticsListener.EventTime eventTime, String decoderName) {
        logEvent("onVideoDecoderReleased " + decoderName);
    }

    @Override
    public void onVideoDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent("onVideoDisabled");
    }

    @Override
    public void onVideoEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
        logEvent("onVideoEnabled");
    }

    @Override
    public void onVideoFrameProcessingOffset(AnalyticsListener.EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
        logEvent("onVideoFrameProcessingOffset: " + totalProcessingOffsetUs);
    }

    @Override
    public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format) {
        logEvent("onVideoInputFormatChanged " + format);
    }

    @Override
    public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        logEvent("onVideoInputFormatChanged " + format);
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        logEvent("onVideoSizeChanged " + videoSize);
    }

    /**
     * Empty; size changes are logged through the overload that takes a VideoSize.
     */
    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onVolumeChanged(AnalyticsListener.EventTime eventTime, float volume) {
        logEvent("onVolumeChanged " + volume);
    }
}
