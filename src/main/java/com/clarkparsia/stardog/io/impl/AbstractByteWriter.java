package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>Base {@link ByteWriter} which builds the remaining writes on {@link #writeByte(byte)} and on the short, int and
 * long writes of its subclasses, which write numbers big-endian.  Variable-length numbers are written as 7 bits a
 * byte, low bits first, with the high bit set on every byte but the last, and strings as a variable-length byte count
 * followed by their UTF-8 bytes: the forms {@link AbstractByteReader} reads.</p>
 */
public abstract class AbstractByteWriter implements ByteWriter {

	/**
	 * A writer over unbounded storage never overflows.
	 */
	@Override
	public boolean isOverflowed() {
		return false;
	}

	@Override
	public void write(final byte[] theBytes) throws IOException {
		write(theBytes, 0, theBytes.length);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		for (int i = theOffset; i < theOffset + theLength; i++) {
			writeByte(theBytes[i]);
		}
	}

	@Override
	public void writeVInt(final int theValue) throws IOException {
		int aValue = theValue;

		while ((aValue & ~0x7F) != 0) {
			writeByte((byte) ((aValue & 0x7F) | 0x80));
			aValue >>>= 7;
		}

		writeByte((byte) aValue);
	}

	@Override
	public void writeVLong(final long theValue) throws IOException {
		long aValue = theValue;

		while ((aValue & ~0x7FL) != 0) {
			writeByte((byte) ((aValue & 0x7F) | 0x80));
			aValue >>>= 7;
		}

		writeByte((byte) aValue);
	}

	@Override
	public void writeDouble(final double theValue) throws IOException {
		writeLong(Double.doubleToLongBits(theValue));
	}

	@Override
	public void writeFloat(final float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeString(final String theValue) throws IOException {
		final byte[] aBytes = theValue.getBytes(AbstractByteReader.UTF8);

		writeVInt(aBytes.length);
		write(aBytes);
	}
}
