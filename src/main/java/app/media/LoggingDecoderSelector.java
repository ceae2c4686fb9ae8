/*
 * Returns every decoder MediaCodecUtil finds for the MIME type and the secure and tunneling flags,
 * unfiltered and in the same order. The decoders are copied into a new list, and each is logged
 * first with its name, both MIME types, secure flag and hardware flag. Lookup failures reach the
 * caller as DecoderQueryException.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

public final class LoggingDecoderSelector implements MediaCodecSelector {
    public final NativePlayer player;

    public LoggingDecoderSelector(NativePlayer player) {
        this.player = player;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType,
            boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {

        List<MediaCodecInfo> decoders =
                MediaCodecUtil.getDecoderInfos(
                        mimeType,
                        requiresSecureDecoder,
                        requiresTunnelingDecoder);

        ArrayList<MediaCodecInfo> fallbackDecoderList = new ArrayList<>();
        for(MediaCodecInfo decoderInfo : decoders) {
            player.logDebug("DECODER: " + decoderInfo.name + " / " + decoderInfo.mimeType + " / " + decoderInfo.codecMimeType + " / " + decoderInfo.secure + " / " + decoderInfo.hardwareAccelerated);
            // Unlike the filtering selector, nothing is dropped here, so software decoders stay
            // available.
            fallbackDecoderList.add(decoderInfo);
        }
        return fallbackDecoderList;
    }
}
