package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>A {@link ByteReader} over a {@link ByteBuffer}.  Positions are those of the buffer and the length is its
 * limit; reading moves the buffer's own position.</p>
 */
class ByteBufferByteReader extends AbstractByteReader {

	private final ByteBuffer mBuffer;

	ByteBufferByteReader(final ByteBuffer theBuffer) {
		mBuffer = theBuffer;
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
	public byte readByte() {
		return mBuffer.get();
	}

	@Override
	public int read(final byte[] theBytes) throws IOException {
		if (!mBuffer.hasRemaining() && theBytes.length > 0) {
			return -1;
		}

		final int aCount = Math.min(mBuffer.remaining(), theBytes.length);
		mBuffer.get(theBytes, 0, aCount);

		return aCount;
	}

	@Override
	public short readShort() {
		return mBuffer.getShort();
	}

	@Override
	public int readInt() {
		return mBuffer.getInt();
	}

	@Override
	public long readLong() {
		return mBuffer.getLong();
	}
}
