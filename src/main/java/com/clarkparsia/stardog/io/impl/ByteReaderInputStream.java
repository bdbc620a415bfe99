package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>An {@link InputStream} reading from the current position of a {@link ByteReader} up to its length.  Closing
 * the stream leaves the reader untouched.</p>
 */
public class ByteReaderInputStream extends InputStream {

	private final ByteReader mReader;

	public ByteReaderInputStream(final ByteReader theReader) {
		mReader = theReader;
	}

	@Override
	public int read() throws IOException {
		if (available() == 0) {
			return -1;
		}

		return mReader.readByte() & 0xFF;
	}

	@Override
	public int read(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		if (theLength == 0) {
			return 0;
		}

		final int aCount = Math.min(theLength, available());
		if (aCount == 0) {
			return -1;
		}

		final byte[] aBytes = new byte[aCount];
		final int aRead = mReader.read(aBytes);
		if (aRead > 0) {
			System.arraycopy(aBytes, 0, theBytes, theOffset, aRead);
		}

		return aRead;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, mReader.length() - mReader.getPosition()));
	}
}
