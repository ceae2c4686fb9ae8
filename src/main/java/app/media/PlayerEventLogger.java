package app.media;

import a2.q_2;
import a2.t_2;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;

import java.io.IOException;
import java.util.List;

import u2.o_2;

import z0.e1_2;
import z0.g1_2;
import z0.h1_2;
import z0.n0_2;
import z0.n_2;
import z0.t0_2;
import z0.u0_2;
import z0.v1_2;

final public class PlayerEventLogger implements a1.b_2 {
    public final NativePlayer player;

    public PlayerEventLogger(NativePlayer player) {
        this.player = player;

    }

    public String lastUrl;

    public final void logEvent(String message) {
        if(player.listener != null ? player.listener.isPlaying() : false)
            player.logDebug("Mediaplayer: Analytics: " + message);
    }

    public final void logError(String message) {
        player.logError("Mediaplayer: Analytics: " + message);
    }

    @Override
    public void onAudioCodecError(a1.b_2.a_2 eventTime, Exception audioCodecError) {
        logError("onAudioCodecError " + audioCodecError);
    }

    @Override
    public void onAudioDecoderInitialized(a1.b_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
    }

    @Override
    public void onAudioDecoderInitialized(a1.b_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEvent("onAudioDecoderInitialized " + decoderName);
    }

    @Override
    public void onAudioDecoderReleased(a1.b_2.a_2 eventTime, String decoderName) {
        logEvent("onAudioDecoderReleased: " + decoderName);
    }

    @Override
    public void onAudioDisabled(a1.b_2.a_2 eventTime, c1.e_2 decoderCounters) {
        logEvent("onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(a1.b_2.a_2 eventTime, c1.e_2 decoderCounters) {
        logEvent("onAudioEnabled " + decoderCounters);
    }

    @Override
    public void onAudioInputFormatChanged(a1.b_2.a_2 eventTime, n0_2 format, @Nullable c1.i_2 decoderReuseEvaluation) {
        logEvent("onAudioInputFormatChanged: " + format);
    }

    @Override
    public void onAudioInputFormatChanged(a1.b_2.a_2 eventTime, n0_2 format) {
    }

    @Override
    public void onAudioPositionAdvancing(a1.b_2.a_2 eventTime, long playoutStartSystemTimeMs) {
        logEvent("onAudioInputFormatChanged: " + playoutStartSystemTimeMs);
    }

    @Override
    public void onAudioSinkError(a1.b_2.a_2 eventTime, Exception audioSinkError) {
        logError("onAudioSinkError " + audioSinkError);
    }

    @Override
    public void onAudioUnderrun(a1.b_2.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        logError("onAudioUnderrun " + bufferSize);
    }

    @Override
    public void onAvailableCommandsChanged(a1.b_2.a_2 eventTime, h1_2.a_2 availableCommands) {
        logEvent("onAvailableCommandsChanged: " + availableCommands);
    }

    @Override
    public void onBandwidthEstimate(a1.b_2.a_2 eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        logEvent("onBandwidthEstimate " + totalLoadTimeMs + "/" + totalBytesLoaded + "/" + bitrateEstimate);

        /* HANDLE TIMEOUTS :( */
        Handler h = new Handler();
        if(player != null && player.resolveUrlPlaceholders() != null && !player.resolveUrlPlaceholders().equals(lastUrl)) {
            lastUrl = player.resolveUrlPlaceholders();
            h.postDelayed(new Runnable() {
                public void run() {
                    if (!player.released && player.resolveUrlPlaceholders().equals(lastUrl)) {
                        logError("Stream seems to be stuck. Recovering: " + lastUrl);
                        player.restartStream();
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onCues(a1.b_2.a_2 eventTime, List cues) {
    }

    @Override
    public void onCues(a1.b_2.a_2 eventTime, h2.c_2 cueGroup) {
    }

    @Override
    public void onDecoderDisabled(a1.b_2.a_2 eventTime, int trackType, c1.e_2 decoderCounters) {
        logEvent("onDecoderDisabled " + trackType + "/" + (decoderCounters != null ? decoderCounters.a : ""));
    }

    @Override
    public void onDecoderEnabled(a1.b_2.a_2 eventTime, int trackType, c1.e_2 decoderCounters) {
        logEvent("onDecoderEnabled " + trackType + "/" + (decoderCounters != null ? decoderCounters.a : ""));
    }

    @Override
    public void onDecoderInitialized(a1.b_2.a_2 eventTime, int trackType, String decoderName, long initializationDurationMs) {
        logEvent("onDecoderInitialized " + trackType + "/" + decoderName + "/" + initializationDurationMs);
    }

    @Override
    public void onDecoderInputFormatChanged(a1.b_2.a_2 eventTime, int trackType, n0_2 format) {
        logEvent("onDecoderInputFormatChanged " + trackType + "/" + format);
    }

    @Override
    public void onDeviceInfoChanged(a1.b_2.a_2 eventTime, n_2 deviceInfo) {
        logEvent("onDeviceInfoChanged " + deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(a1.b_2.a_2 eventTime, int volume, boolean muted) {
        logEvent("onDeviceVolumeChanged " + volume);
    }

    @Override
    public void onDownstreamFormatChanged(a1.b_2.a_2 eventTime, t_2 mediaLoadData) {
        logEvent("onDownstreamFormatChanged: " + mediaLoadData);
    }

    @Override
    public void onDrmKeysLoaded(a1.b_2.a_2 eventTime) {
        logEvent("onDrmKeysLoaded");
    }

    @Override
    public void onDrmKeysRemoved(a1.b_2.a_2 eventTime) {
        logEvent("onDrmKeysRemoved");
    }

    @Override
    public void onDrmKeysRestored(a1.b_2.a_2 eventTime) {
        logEvent("onDrmKeysRestored");
    }

    @Override
    public void onDrmSessionAcquired(a1.b_2.a_2 eventTime) {
    }

    @Override
    public void onDrmSessionAcquired(a1.b_2.a_2 eventTime, int state) {
        logEvent("onDrmSessionAcquired " + state);
    }

    @Override
    public void onDrmSessionManagerError(a1.b_2.a_2 eventTime, Exception error) {
        logEvent("onDrmSessionManagerError " + error);
    }

    @Override
    public void onDrmSessionReleased(a1.b_2.a_2 eventTime) {
        logEvent("onDrmSessionReleased");
    }

    @Override
    public void onDroppedVideoFrames(a1.b_2.a_2 eventTime, int droppedFrames, long elapsedMs) {
        logError("onDroppedVideoFrames " + droppedFrames + "/" + elapsedMs);
    }

    @Override
    public void onEvents(h1_2 player, a1.b_2.b_3 events) {
        for(int i = 0; i < events.a.size(); i++) {
            logEvent("onEvents " + events.a.get(i));
        }
    }

    @Override
    public void onIsLoadingChanged(a1.b_2.a_2 eventTime, boolean isLoading) {
        logEvent("onIsLoadingChanged: " + isLoading);
    }

    @Override
    public void onLoadingChanged(a1.b_2.a_2 eventTime, boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(a1.b_2.a_2 eventTime, boolean isPlaying) {
        logEvent("onIsPlayingChanged: " + isPlaying);
    }

    @Override
    public void onLoadCanceled(a1.b_2.a_2 eventTime, q_2 loadEventInfo, t_2 mediaLoadData) {
        logEvent("onLoadCanceled: " + loadEventInfo.a);
    }

    @Override
    public void onLoadCompleted(a1.b_2.a_2 eventTime, q_2 loadEventInfo, t_2 mediaLoadData) {
        logEvent("onLoadCompleted: " + loadEventInfo.a);
    }

    @Override
    public void onLoadError(a1.b_2.a_2 eventTime, q_2 loadEventInfo, t_2 mediaLoadData, IOException error, boolean wasCanceled) {
        logError("onLoadError: " + error);
    }

    @Override
    public void onLoadStarted(a1.b_2.a_2 eventTime, q_2 loadEventInfo, t_2 mediaLoadData) {
        logEvent("onLoadStarted: " + loadEventInfo.a);
    }

    @Override
    public void onMediaItemTransition(a1.b_2.a_2 eventTime, @Nullable t0_2 mediaItem, int reason) {
        logEvent("onMediaItemTransition: " + reason);
    }

    @Override
    public void onMediaMetadataChanged(a1.b_2.a_2 eventTime, u0_2 mediaMetadata) {
        logEvent("onMediaMetadataChanged: " + mediaMetadata);
    }

    @Override
    public void onMetadata(a1.b_2.a_2 eventTime, Metadata metadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(a1.b_2.a_2 eventTime, boolean playWhenReady, int reason) {
        logEvent("onPlayWhenReadyChanged: " + playWhenReady);
    }

    @Override
    public void onPlaybackParametersChanged(a1.b_2.a_2 eventTime, g1_2 playbackParameters) {
        logEvent("onPlaybackParametersChanged: " + playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(a1.b_2.a_2 eventTime, int state) {
        logEvent("onPlaybackStateChanged: " + state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(a1.b_2.a_2 eventTime, int playbackSuppressionReason) {
        logEvent("onPlaybackSuppressionReasonChanged: " + playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(a1.b_2.a_2 eventTime, e1_2 error) {
        logError("onPlayerError: " + error);
    }

    @Override
    public void onPlayerErrorChanged(a1.b_2.a_2 eventTime, @Nullable e1_2 error) {
        logError("onPlayerErrorChanged: " + error);
    }

    @Override
    public void onPlayerReleased(a1.b_2.a_2 eventTime) {
        logEvent("onPlayerReleased");
    }

    @Override
    public void onPlayerStateChanged(a1.b_2.a_2 eventTime, boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity(a1.b_2.a_2 eventTime, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(a1.b_2.a_2 eventTime, h1_2.d_2 oldPosition, h1_2.d_2 newPosition, int reason) {
        logEvent("onPositionDiscontinuity: " + reason);
    }

    @Override
    public void onRenderedFirstFrame(a1.b_2.a_2 eventTime, Object output, long renderTimeMs) {
        logEvent("onRenderedFirstFrame " + renderTimeMs);
    }

    @Override
    public void onSeekProcessed(a1.b_2.a_2 eventTime) {
    }

    @Override
    public void onSeekStarted(a1.b_2.a_2 eventTime) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(a1.b_2.a_2 eventTime, boolean skipSilenceEnabled) {
    }

    @Override
    public void onSurfaceSizeChanged(a1.b_2.a_2 eventTime, int width, int height) {
        logEvent("onSurfaceSizeChanged " + width + "/" + height);
    }

    @Override
    public void onTimelineChanged(a1.b_2.a_2 eventTime, int reason) {
        logEvent("onTimelineChanged: " + reason);
        /* HANDLE TIMEOUTS :( */
        lastUrl = null;
    }

    @Override
    public void onTracksChanged(a1.b_2.a_2 eventTime, v1_2 tracks) {
        logEvent("onTracksChanged: " + tracks);
    }

    @Override
    public void onUpstreamDiscarded(a1.b_2.a_2 eventTime, t_2 mediaLoadData) {
        logEvent("onUpstreamDiscarded: " + mediaLoadData);
    }

    @Override
    public void onVideoCodecError(a1.b_2.a_2 eventTime, Exception videoCodecError) {
        logError("onVideoCodecError " + videoCodecError);
    }

    @Override
    public void onVideoDecoderInitialized(a1.b_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        logEvent("onVideoDecoderInitialized " + decoderName);
    }

    @Override
    public void onVideoDecoderInitialized(a1.b_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
        logEvent("onVideoDecoderInitialized " + decoderName);
    }

    @Override
    public void onVideoDecoderReleased(a1.b_2.a_2 eventTime, String decoderName) {
        logEvent("onVideoDecoderReleased " + decoderName);
    }

    @Override
    public void onVideoDisabled(a1.b_2.a_2 eventTime, c1.e_2 decoderCounters) {
        logEvent("onVideoDisabled");
    }

    @Override
    public void onVideoEnabled(a1.b_2.a_2 eventTime, c1.e_2 decoderCounters) {
        logEvent("onVideoEnabled");
    }

    @Override
    public void onVideoFrameProcessingOffset(a1.b_2.a_2 eventTime, long totalProcessingOffsetUs, int frameCount) {
        logEvent("onVideoFrameProcessingOffset: " + totalProcessingOffsetUs);
    }

    @Override
    public void onVideoInputFormatChanged(a1.b_2.a_2 eventTime, n0_2 format) {
        logEvent("onVideoInputFormatChanged " + format);
    }

    @Override
    public void onVideoInputFormatChanged(a1.b_2.a_2 eventTime, n0_2 format, @Nullable c1.i_2 decoderReuseEvaluation) {
        logEvent("onVideoInputFormatChanged " + format);
    }

    @Override
    public void onVideoSizeChanged(a1.b_2.a_2 eventTime, o_2 videoSize) {
        logEvent("onVideoSizeChanged " + videoSize);
    }

    @Override
    public void onVideoSizeChanged(a1.b_2.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onVolumeChanged(a1.b_2.a_2 eventTime, float volume) {
        logEvent("onVolumeChanged " + volume);
    }
}
