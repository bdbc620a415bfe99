package com.clarkparsia.stardog.util.io;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * <p>Writes strings as their UTF-8 bytes preceded by the byte count, and reads them back.  {@link #write} stores the
 * count as a variable-length int (7 bits a byte, low bits first, the high bit set on all bytes but the last), so short
 * strings take one byte of overhead; {@link #writeLongString} stores it as a four byte int.</p>
 */
public final class StringIO {

	public static final StringIO INSTANCE = new StringIO();

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private StringIO() {
	}

	public void write(final String theString, final DataOutput theOut) throws IOException {
		final byte[] aBytes = theString.getBytes(UTF8);
		int aLength = aBytes.length;

		while ((aLength & ~0x7F) != 0) {
			theOut.writeByte((aLength & 0x7F) | 0x80);
			aLength >>>= 7;
		}
		theOut.writeByte(aLength);

		theOut.write(aBytes);
	}

	/**
	 * Reads a string written by {@link #write} at the position of the buffer, moving the position past it.
	 */
	public String read(final ByteBuffer theBuffer) {
		byte aByte = theBuffer.get();
		int aLength = aByte & 0x7F;

		for (int aShift = 7; (aByte & 0x80) != 0; aShift += 7) {
			aByte = theBuffer.get();
			aLength |= (aByte & 0x7F) << aShift;
		}

		return readBytes(theBuffer, aLength);
	}

	public void writeLongString(final String theString, final DataOutput theOut) throws IOException {
		final byte[] aBytes = theString.getBytes(UTF8);

		theOut.writeInt(aBytes.length);
		theOut.write(aBytes);
	}

	/**
	 * Reads a string written by {@link #writeLongString} at the position of the buffer, moving the position past it.
	 */
	public String readLongString(final ByteBuffer theBuffer) {
		return readBytes(theBuffer, theBuffer.getInt());
	}

	private static String readBytes(final ByteBuffer theBuffer, final int theLength) {
		final byte[] aBytes = new byte[theLength];
		theBuffer.get(aBytes);

		return new String(aBytes, UTF8);
	}
}
