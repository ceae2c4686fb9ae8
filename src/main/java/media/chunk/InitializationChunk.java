/*
 * Base for chunks that carry a numeric index along with the data to load. It passes a fixed type
 * of 1 and the given start and end times to the media chunk constructor.
 */
package media.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Assertions;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.Format;

/**
 * An abstract base class for chunks that carry an index and require a format.
 */
public abstract class InitializationChunk extends MediaChunk {

    public final long index;

    public InitializationChunk(DataSource dataSource, DataSpec dataSpec, Format format, int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long index) {
        super(dataSource, dataSpec, 1, format, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs);
        // The format is checked after the superclass has stored it, so a null format still makes
        // construction fail.
        Assertions.checkNotNull(format);
        this.index = index;
    }

}
