package media.chunk;

import java.util.NoSuchElementException;

/**
 * Iterates over a sequence of media chunks.
 */
public interface MediaChunkIterator {

    /**
     * Shared iterator with no chunks. next() is always false, and the time getters throw because
     * there is never a current chunk.
     */
    MediaChunkIterator EMPTY = new MediaChunkIterator() {
        @Override
        public long getStartTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public long getEndTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public boolean next() {
            return false;
        }
    };

    /**
     * Returns the start time of the current media chunk.
     */
    long getStartTimeUs();

    /**
     * Returns the end time of the current media chunk.
     */
    long getEndTimeUs();

    /**
     * Advances the iterator to the next media chunk.
     *
     * @return True if the iterator now points to a chunk. False if the end of data has been reached
     */
    boolean next();


}
