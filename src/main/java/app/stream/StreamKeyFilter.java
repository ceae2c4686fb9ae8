/*
 * Declares filter, which returns a T for a given stream key list.
 */
package app.stream;

import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

public interface StreamKeyFilter<T> {
    T filter(List<StreamKey> list);
}
