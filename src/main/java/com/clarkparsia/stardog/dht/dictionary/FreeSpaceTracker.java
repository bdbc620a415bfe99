package com.clarkparsia.stardog.dht.dictionary;

import java.io.IOException;

/**
 * <p>Hands out space for values in a file divided into segments of the given capacity, appending from the base offset
 * on.  A value never straddles two segments: one that does not fit in the rest of a segment starts at the next one.
 * Released space is only counted, in the free count, except that releasing the last value given out takes the used
 * length back.</p>
 */
final class FreeSpaceTracker {

	/**
	 * The offset of the first value
	 */
	private final long mBaseOffset;

	/**
	 * The size of a segment, the largest value which can be stored
	 */
	private final long mCapacity;

	/**
	 * The bytes given out after the base offset, including those skipped at the end of segments
	 */
	private long mUsedLength = 0;

	/**
	 * The number of values released and not reused
	 */
	private int mFreeCount = 0;

	FreeSpaceTracker(final long theBaseOffset, final long theCapacity) {
		mBaseOffset = theBaseOffset;
		mCapacity = theCapacity;
	}

	long getBaseOffset() {
		return mBaseOffset;
	}

	long getCapacity() {
		return mCapacity;
	}

	synchronized long getUsedLength() {
		return mUsedLength;
	}

	synchronized void setUsedLength(final long theUsedLength) {
		mUsedLength = theUsedLength;
	}

	synchronized int getFreeCount() {
		return mFreeCount;
	}

	synchronized void setFreeCount(final int theFreeCount) {
		mFreeCount = theFreeCount;
	}

	/**
	 * @return the offset of the new space of theLength bytes
	 * @throws IOException if the value is larger than a segment
	 */
	synchronized long allocate(final int theLength) throws IOException {
		if (theLength > mCapacity) {
			throw new IOException("Value of " + theLength + " bytes is larger than the segment size " + mCapacity);
		}

		long aOffset = mBaseOffset + mUsedLength;
		final long aSegmentEnd = (aOffset / mCapacity + 1) * mCapacity;

		if (aOffset + theLength > aSegmentEnd) {
			aOffset = aSegmentEnd;
		}

		mUsedLength = aOffset + theLength - mBaseOffset;

		return aOffset;
	}

	synchronized void release(final long theOffset, final int theLength) {
		if (theOffset + theLength == mBaseOffset + mUsedLength) {
			mUsedLength = theOffset - mBaseOffset;
		}
		else {
			mFreeCount++;
		}
	}

	@Override
	public synchronized String toString() {
		return String.format("Base: %d Capacity: %d Used: %d Free: %d", mBaseOffset, mCapacity, mUsedLength, mFreeCount);
	}
}
