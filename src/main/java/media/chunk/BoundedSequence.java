package media.chunk;

/**
 * Covers indices first..last inclusive, with first always 0. With last = 2, next() returns true
 * three times (0, 1, 2), then false.
 */
public abstract class BoundedSequence implements MediaChunkIterator {

    /** Index of the first chunk. */
    public final long first;
    /** Index of the current chunk, -1 before the first call to {@link #next}. */
    public long current;
    /** Index of the last chunk. */
    public final long last;

    /**
     * Creates a sequence running from index 0 up to {@code chunkIndex}.
     *
     * @param chunkIndex The index of the last chunk in the sequence.
     */
    public BoundedSequence(long chunkIndex) {
        first = 0;
        last = chunkIndex;
        current = -1;
    }

    @Override
    public final boolean next() {
        return ++current <= last;
    }

}
