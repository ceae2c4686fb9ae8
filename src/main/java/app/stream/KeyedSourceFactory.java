/*
 * Wraps another ExoPlayer parser so the parsed result can be filtered by the configured stream
 * keys. parse delegates to the upstream parser first, then calls filter on the result only when
 * the key list is non-null and non-empty; otherwise the result passes through unchanged, and
 * upstream I/O errors propagate.
 */
package app.stream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.List;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.InputStream;

/**
 * The self-referencing bound makes filter return the same type the parser produces.
 */
public final class KeyedSourceFactory<T extends StreamKeyFilter<T>> implements ParsingLoadable.Parser<T> {
    public final ParsingLoadable.Parser<? extends T> upstream;

    @Nullable
    public final List<StreamKey> streamKeys;

    public KeyedSourceFactory(ParsingLoadable.Parser<? extends T> upstream, @Nullable List<StreamKey> streamKeys) {
        this.upstream = upstream;
        this.streamKeys = streamKeys;
    }

    @Override
    public final T parse(Uri uri, InputStream source) throws IOException {
        T streamKeyFilter = this.upstream.parse(uri, source);
        List<StreamKey> list = this.streamKeys;
        if (list != null && !list.isEmpty()) {
            streamKeyFilter = streamKeyFilter.filter(this.streamKeys);
        }

        return streamKeyFilter;
    }
}
