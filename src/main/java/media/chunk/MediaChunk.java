package media.chunk;

import com.google.android.exoplayer2.source.LoadEventInfo;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.Assertions;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.StatsDataSource;

import com.google.android.exoplayer2.Format;

/**
 * An abstract base class for chunks that are loaded by a {@link Loader}.
 */
public abstract class MediaChunk implements Loader.Loadable {

    /**
     * The load index of this chunk.
     */
    public final long chunkId;

    public final StatsDataSource dataSource;
    public final DataSpec dataSpec;
    /**
     * The type of data contained in the chunk.
     */
    public final int trackType;
    /**
     * The format of the current media chunk.
     */
    public final Format format;
    /**
     * Indicates why this chunk was selected.
     */
    public final int trackSelectionReason;
    /**
     * Optional data associated with the selection of the track to which this chunk belongs.
     * Null if no selection data is available.
     */
    @Nullable
    public final Object trackSelectionData;
    /**
     * The start time of the media contained by the chunk.
     */
    public final long startTimeUs;
    /**
     * The end time of the media contained by the chunk.
     */
    public final long endTimeUs;

    /**
     * @param dataSource A  data source used to load the data.
     * @param dataSpec Defines the data to be loaded.
     * @param trackType See {@link #trackType}.
     * @param trackFormat See {@link #format}.
     * @param trackSelectionReason See {@link #trackSelectionReason}.
     * @param trackSelectionData See {@link #trackSelectionData}.
     * @param startTimeUs The start time of the media contained by the chunk, in microseconds.
     * @param endTimeUs The end time of the media contained by the chunk, in microseconds.
     */
    public MediaChunk(DataSource dataSource, DataSpec dataSpec, int trackType,
                      Format trackFormat, int trackSelectionReason, @Nullable Object trackSelectionData,
                      long startTimeUs, long endTimeUs) {
        // All subclass reads go through this StatsDataSource wrapper, which counts the bytes
        // loaded for this chunk.
        this.dataSource = new StatsDataSource(dataSource);
        // dataSpec must be non-null. The format is not checked here.
        this.dataSpec = Assertions.checkNotNull(dataSpec);
        this.trackType = trackType;
        this.format = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        // Each constructed chunk gets a fresh id, so two chunks with the same DataSpec still have
        // distinct ids.
        this.chunkId = LoadEventInfo.getNewId();
    }

}
