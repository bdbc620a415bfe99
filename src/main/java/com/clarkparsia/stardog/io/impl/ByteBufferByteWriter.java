package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteWriter;

import java.nio.ByteBuffer;

/**
 * <p>A {@link ByteWriter} into a {@link ByteBuffer}.  A write that does not fit in the remaining space is dropped
 * and marks the writer as overflowed; the flag stays set until a subclass clears it.</p>
 */
class ByteBufferByteWriter extends AbstractByteWriter {

	protected ByteBuffer mBuffer;

	protected boolean mOverflow;

	ByteBufferByteWriter(final ByteBuffer theBuffer) {
		mBuffer = theBuffer;
	}

	/**
	 * Returns whether theSize bytes fit at the current position, marking the overflow when they do not.
	 */
	private boolean fits(final int theSize) {
		if (mOverflow || mBuffer.remaining() < theSize) {
			mOverflow = true;
		}

		return !mOverflow;
	}

	@Override
	public boolean isOverflowed() {
		return mOverflow;
	}

	@Override
	public long length() {
		return mBuffer.limit();
	}

	@Override
	public long getPosition() {
		return mBuffer.position();
	}

	@Override
	public void setPosition(final long thePos) {
		mBuffer.position((int) thePos);
	}

	@Override
	public void writeByte(final byte theByte) {
		if (fits(1)) {
			mBuffer.put(theByte);
		}
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) {
		if (fits(theLength)) {
			mBuffer.put(theBytes, theOffset, theLength);
		}
	}

	@Override
	public void writeShort(final short theValue) {
		if (fits(2)) {
			mBuffer.putShort(theValue);
		}
	}

	@Override
	public void writeInt(final int theValue) {
		if (fits(4)) {
			mBuffer.putInt(theValue);
		}
	}

	@Override
	public void writeLong(final long theValue) {
		if (fits(8)) {
			mBuffer.putLong(theValue);
		}
	}
}
