package app.stream;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.List;

import t2.e0_2;
import t2.l_2;

public final class KeyedSourceFactory<T extends StreamKeyFilter<T>> implements e0_2.a_2<T> {
    public final e0_2.a_2<? extends T> upstream;

    @Nullable
    public final List<StreamKey> streamKeys;

    public KeyedSourceFactory(e0_2.a_2<? extends T> upstream, @Nullable List<StreamKey> streamKeys) {
        this.upstream = upstream;
        this.streamKeys = streamKeys;
    }

    @Override
    public final T a(Uri uri, l_2 source) throws IOException {
        T streamKeyFilter = this.upstream.a(uri, source);
        List<StreamKey> list = this.streamKeys;
        if (list != null && !list.isEmpty()) {
            streamKeyFilter = streamKeyFilter.filter(this.streamKeys);
        }

        return streamKeyFilter;
    }
}
