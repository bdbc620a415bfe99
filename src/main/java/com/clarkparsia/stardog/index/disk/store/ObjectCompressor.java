package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.disk.store.compression.AbstractDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * Compresses sorted {@link ObjectCountEntry object counts}. The first entry of a stream is written
 * whole: the characteristic set ID as an int, the object as a variable-length long and the count as
 * a variable-length int. Every following entry is written as the difference of its ID to the
 * previous ID, then the difference of its object to the previous object when the ID is the same,
 * or the object itself when the ID changed, and then its count.
 */
final class ObjectCompressor extends AbstractDataCompressor<ObjectCountEntry> implements SortedDataCompressor<ObjectCountEntry> {

	@Override
	protected void compressTo(final ByteWriter theOut, final ObjectCountEntry theValue) throws IOException {
		theOut.writeInt(theValue.getCharSetId());
		theOut.writeVLong(theValue.getObject());
		theOut.writeVInt(theValue.getCount());
	}

	@Override
	protected void compressTo(final ByteWriter theOut, final ObjectCountEntry theLast, final ObjectCountEntry theValue) throws IOException {
		// The IDs ascend, so the difference is never negative; it is taken on longs so that it
		// cannot overflow.
		final long aIdDelta = (long) theValue.getCharSetId() - theLast.getCharSetId();
		theOut.writeVLong(aIdDelta);
		theOut.writeVLong(aIdDelta == 0 ? theValue.getObject() - theLast.getObject() : theValue.getObject());
		theOut.writeVInt(theValue.getCount());
	}

	@Override
	protected ObjectCountEntry decompressFrom(final ByteReader theIn) throws IOException {
		final int aId = theIn.readInt();
		final long aObject = theIn.readVLong();
		return new ObjectCountEntry(aId, aObject, theIn.readVInt());
	}

	@Override
	protected ObjectCountEntry decompressFrom(final ByteReader theIn, final ObjectCountEntry theLast) throws IOException {
		final long aIdDelta = theIn.readVLong();
		final long aObject = theIn.readVLong();
		final int aCount = theIn.readVInt();
		return aIdDelta == 0
		       ? new ObjectCountEntry(theLast.getCharSetId(), theLast.getObject() + aObject, aCount)
		       : new ObjectCountEntry((int) (theLast.getCharSetId() + aIdDelta), aObject, aCount);
	}

	@Override
	protected ObjectCountEntry[] array(final int theSize) {
		return new ObjectCountEntry[theSize];
	}

	/**
	 * Two ints and a long.
	 */
	@Override
	public int uncompressedSize() {
		return 16;
	}

	/**
	 * Three variable-length values of at least one byte each.
	 */
	@Override
	public int compressedMinSize() {
		return 3;
	}
}
