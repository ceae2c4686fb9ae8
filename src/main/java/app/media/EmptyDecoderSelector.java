/*
 * Implements a codec selector that answers every decoder query with a new empty list, whatever the
 * MIME type or secure and tunneling flags.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public final class EmptyDecoderSelector implements MediaCodecSelector {
    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) {
        return new ArrayList<>();
    }
}
