package app.media;

import java.util.ArrayList;
import java.util.List;

import r1.n_2;
import r1.q_2;

public final class EmptyDecoderSelector implements q_2 {
    @Override
    public List<n_2> a(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) {
        return new ArrayList<>();
    }
}
