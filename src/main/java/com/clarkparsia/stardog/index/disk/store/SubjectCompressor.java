package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.disk.store.compression.AbstractDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * Compresses (characteristic set ID, subject) pairs sorted with {@link SubjectComparator}. The first
 * pair of a stream is written whole: the ID as an int, then the subject as a variable-length long.
 * Every following pair is written as the difference of its ID to the previous ID, then the
 * difference of its subject to the previous subject when the ID is the same, or the subject itself
 * when the ID changed.
 */
final class SubjectCompressor extends AbstractDataCompressor<Pair<Integer, Long>> implements SortedDataCompressor<Pair<Integer, Long>> {

	@Override
	protected void compressTo(final ByteWriter theOut, final Pair<Integer, Long> theValue) throws IOException {
		theOut.writeInt(theValue.first);
		theOut.writeVLong(theValue.second);
	}

	@Override
	protected void compressTo(final ByteWriter theOut, final Pair<Integer, Long> theLast, final Pair<Integer, Long> theValue) throws IOException {
		// The IDs ascend, so the difference is never negative; it is taken on longs so that it
		// cannot overflow.
		final long aIdDelta = (long) theValue.first - theLast.first;
		theOut.writeVLong(aIdDelta);
		theOut.writeVLong(aIdDelta == 0 ? theValue.second - theLast.second : theValue.second);
	}

	@Override
	protected Pair<Integer, Long> decompressFrom(final ByteReader theIn) throws IOException {
		final int aId = theIn.readInt();
		return Pair.create(aId, theIn.readVLong());
	}

	@Override
	protected Pair<Integer, Long> decompressFrom(final ByteReader theIn, final Pair<Integer, Long> theLast) throws IOException {
		final long aIdDelta = theIn.readVLong();
		final long aSubject = theIn.readVLong();
		return aIdDelta == 0
		       ? Pair.create(theLast.first, theLast.second + aSubject)
		       : Pair.create((int) (theLast.first + aIdDelta), aSubject);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Pair<Integer, Long>[] array(final int theSize) {
		return new Pair[theSize];
	}

	/**
	 * An int and a long.
	 */
	@Override
	public int uncompressedSize() {
		return 12;
	}

	/**
	 * Two variable-length values of at least one byte each.
	 */
	@Override
	public int compressedMinSize() {
		return 2;
	}
}
