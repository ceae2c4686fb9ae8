package app.prinelin;

import org.tukaani.xz.ArrayCache;

import org.tukaani.xz.CorruptedInputException;

public final class SlidingWindow {
	public final int windowSize;
	public final byte[] buffer;
	public int totalBytes;
	public int writePos;
	public int filled;
	public int ringEnd;
	public int pendingCopy;
	public int lastDistance;

	public SlidingWindow(int windowSize, ArrayCache nonNullCheck) {
		this.windowSize = windowSize;
		this.buffer = new byte[this.windowSize];
	}

	/**
	 * A distance of 0 copies the byte just before writePos. For example, writePos 10 and distance
	 * 0 give a source of 9.
	 */
	public final void copyMatch(int distance, int length) {
		// Check if the distance is valid
		if (distance >= 0 && distance < filled) {
			// Copy only as many bytes as fit before ringEnd
			int ringRemaining = this.ringEnd - this.writePos;
			int bytesToCopy = Math.min(ringRemaining, length);

			// Remember how many bytes did not fit
			pendingCopy = length - bytesToCopy;

			// Save the match distance
			lastDistance = distance;

			// Calculate the starting position of the match in the buffer
			int srcPos = this.writePos - distance - 1;
			// For example, windowSize 8, writePos 2 and distance 3 give 2-3-1+8 = 6.
			if (distance >= this.writePos) {
				// Adjust for ring buffer wrap-around if necessary
				srcPos += this.windowSize;
			}

			// Copy byte-by-byte from the match source to the current write position
			int i;
			// Byte by byte, because when distance is less than length the source overlaps bytes
			// just written, which repeats them.
			do {
				// Copy a single byte
				byte value = buffer[srcPos];
				buffer[this.writePos] = value;

				// Move write position forward
				this.writePos++;

				// Advance source position (with ring wrap)
				srcPos++;
				if (srcPos == this.windowSize) {
					// Wrap around to the start of the buffer
					srcPos = 0;
				}

				// Decrement number of bytes left to copy
				i = --bytesToCopy;
			} while (i > 0);

			// Update how many valid bytes are now in the buffer
			if (filled < this.writePos) {
				filled = this.writePos;
			}

		} else {
			// If the distance is invalid (out of bounds), throw exception
			throw sneakyThrow(new CorruptedInputException());
		}
	}

	// Throws the given exception without requiring it to be declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
