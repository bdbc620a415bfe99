package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.ByteReader;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * <p>Base {@link ByteReader} which decodes every value from {@link #readByte()}.  Numbers are read big-endian,
 * variable-length numbers as 7 bits a byte, low bits first, with the high bit set on every byte but the last, and
 * strings as a variable-length byte count followed by that many UTF-8 bytes: the forms {@link AbstractByteWriter}
 * writes.</p>
 */
public abstract class AbstractByteReader implements ByteReader {

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Reads as many bytes as remain, up to the length of the array.
	 */
	@Override
	public int read(final byte[] theBytes) throws IOException {
		final long aRemaining = length() - getPosition();

		if (aRemaining <= 0 && theBytes.length > 0) {
			return -1;
		}

		final int aCount = (int) Math.min(aRemaining, theBytes.length);
		for (int i = 0; i < aCount; i++) {
			theBytes[i] = readByte();
		}

		return aCount;
	}

	@Override
	public short readShort() throws IOException {
		return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
	}

	@Override
	public int readInt() throws IOException {
		return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
	}

	@Override
	public long readLong() throws IOException {
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	@Override
	public int readVInt() throws IOException {
		byte aByte = readByte();
		int aResult = aByte & 0x7F;

		for (int aShift = 7; (aByte & 0x80) != 0; aShift += 7) {
			aByte = readByte();
			aResult |= (aByte & 0x7F) << aShift;
		}

		return aResult;
	}

	@Override
	public long readVLong() throws IOException {
		byte aByte = readByte();
		long aResult = aByte & 0x7F;

		for (int aShift = 7; (aByte & 0x80) != 0; aShift += 7) {
			aByte = readByte();
			aResult |= (aByte & 0x7FL) << aShift;
		}

		return aResult;
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public String readString() throws IOException {
		final byte[] aBytes = new byte[readVInt()];

		if (aBytes.length > 0 && read(aBytes) != aBytes.length) {
			throw new IOException("Unexpected end of data while reading a string");
		}

		return new String(aBytes, UTF8);
	}
}
