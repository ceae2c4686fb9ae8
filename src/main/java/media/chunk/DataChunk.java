package media.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Util;

import loading.ChunkLoader;

import java.io.IOException;
import java.util.Arrays;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.Format;

/**
 * A chunk that loads all of its data into a single byte array.
 */
public abstract class DataChunk extends MediaChunk {

    /**
     * Buffer holding the loaded data.
     */
    public byte[] data;
    /**
     * Volatile so a cancelLoad() from another thread is seen by the read loop in load().
     */
    public volatile boolean cancelled;

    /**
     * @param dataSource         A data source used to load the data.
     * @param dataSpec           Defines the data to be loaded.
     * @param trackFormat        See {@link #format}.
     * @param trackSelectionReason See {@link #trackSelectionReason}.
     * @param trackSelectionData See {@link #trackSelectionData}.
     * @param data               An optional recycled array that can be used as a holder for the data.
     */
    public DataChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            @Nullable byte[] data) {
        super(dataSource, dataSpec, 3, trackFormat,
                trackSelectionReason, trackSelectionData, -9223372036854775807L, -9223372036854775807L);
        // A null recycled buffer becomes the shared empty array. The first maybeExpandData call
        // then allocates real storage.
        this.data = data != null ? data : Util.EMPTY_BYTE_ARRAY;
    }

    // Loadable implementation

    @Override
    public final void cancelLoad() {
        cancelled = true;
    }

    @Override
    public final void load() throws IOException {
        try {
            // Load the whole chunk.
            dataSource.open(dataSpec);
            int limit = 0;
            int bytesRead = 0;
            // Each pass makes room for 16384 more bytes and reads up to that many at offset limit.
            // The loop stops at end of input (-1) or on cancellation.
            while (bytesRead != -1 && !cancelled) {
                maybeExpandData(limit);
                bytesRead = dataSource.read(data, limit, 16384);
                if (bytesRead != -1) {
                    limit += bytesRead;
                }
            }
            // A cancelled load stores no result. The cast requires a ChunkLoader.ResultChunk, and
            // the copy is trimmed to the limit bytes actually read.
            if (!cancelled) {
                ((ChunkLoader.ResultChunk) this).result = Arrays.copyOf(data, limit);
            }
        } finally {
            // Closes the source on every exit path, including cancellation and IOException.
            DataSourceUtil.closeQuietly(dataSource);
        }
    }

    private void maybeExpandData(int limit) {
        // Grows by 16384 so a full read always fits. For example, length 16384 at limit 100 grows
        // to 32768.
        if (data.length < limit + 16384) {
            data = Arrays.copyOf(data, data.length + 16384);
        }
    }

}
