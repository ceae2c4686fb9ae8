package app.media;

import java.util.ArrayList;
import java.util.List;

import r1.n_2;
import r1.q_2;
import r1.s_2;

public final class LoggingDecoderSelector implements q_2 {
    public final NativePlayer player;

    public LoggingDecoderSelector(NativePlayer player) {
        this.player = player;
    }

    @Override
    public List<n_2> a(
            String mimeType,
            boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder)
            throws s_2.b_2 {

        List<n_2> decoders =
                s_2.e(
                        mimeType,
                        requiresSecureDecoder,
                        requiresTunnelingDecoder);

        ArrayList<n_2> fallbackDecoderList = new ArrayList<>();
        for(n_2 decoderInfo : decoders) {
            player.logDebug("DECODER: " + decoderInfo.a + " / " + decoderInfo.b + " / " + decoderInfo.c + " / " + decoderInfo.g + " / " + decoderInfo.h);
            fallbackDecoderList.add(decoderInfo);
        }
        return fallbackDecoderList;
    }
}
