package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An {@link OutputStream} writing at the current position of a {@link ByteWriter}.  Closing the stream leaves
 * the writer untouched.</p>
 */
public class ByteWriterOutputStream extends OutputStream {

	private final ByteWriter mWriter;

	public ByteWriterOutputStream(final ByteWriter theWriter) {
		mWriter = theWriter;
	}

	@Override
	public void write(final int theByte) throws IOException {
		mWriter.writeByte((byte) theByte);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		mWriter.write(theBytes, theOffset, theLength);
	}
}
