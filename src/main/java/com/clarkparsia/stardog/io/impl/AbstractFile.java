package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;

import java.io.IOException;

/**
 * <p>Base {@link IOFile} which keeps the name, mode and directory of the file and builds the remaining reads and
 * writes on the byte, int and long primitives of its subclasses: the reads at the current position are those of
 * {@link AbstractByteReader}, and the writes use the encodings of {@link AbstractByteWriter}.  The positional
 * variants read and write byte by byte at the given position and leave the current position where it was.</p>
 */
public abstract class AbstractFile extends AbstractByteReader implements IOFile {

	protected final String mName;

	protected final Mode mMode;

	protected final Directory mDir;

	protected AbstractFile(final String theName, final Mode theMode, final Directory theDir) {
		mName = theName;
		mMode = theMode;
		mDir = theDir;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public Mode mode() {
		return mMode;
	}

	@Override
	public Directory getDirectory() {
		return mDir;
	}

	@Override
	public boolean isOverflowed() {
		return false;
	}

	@Override
	public String toString() {
		return mName;
	}

	// reads at a given position

	@Override
	public int read(final byte[] theBytes, final long thePos) throws IOException {
		return read(theBytes, 0, theBytes.length, thePos);
	}

	@Override
	public int read(final byte[] theBytes, final int theOffset, final int theLength, final long thePos) throws IOException {
		for (int i = 0; i < theLength; i++) {
			theBytes[theOffset + i] = readByte(thePos + i);
		}

		return theLength;
	}

	@Override
	public int readVInt(final long thePos) throws IOException {
		long aPos = thePos;
		byte aByte = readByte(aPos++);
		int aResult = aByte & 0x7F;

		for (int aShift = 7; (aByte & 0x80) != 0; aShift += 7) {
			aByte = readByte(aPos++);
			aResult |= (aByte & 0x7F) << aShift;
		}

		return aResult;
	}

	@Override
	public long readVLong(final long thePos) throws IOException {
		long aPos = thePos;
		byte aByte = readByte(aPos++);
		long aResult = aByte & 0x7F;

		for (int aShift = 7; (aByte & 0x80) != 0; aShift += 7) {
			aByte = readByte(aPos++);
			aResult |= (aByte & 0x7FL) << aShift;
		}

		return aResult;
	}

	@Override
	public double readDouble(final long thePos) throws IOException {
		return Double.longBitsToDouble(readLong(thePos));
	}

	@Override
	public float readFloat(final long thePos) throws IOException {
		return Float.intBitsToFloat(readInt(thePos));
	}

	@Override
	public String readString(final long thePos) throws IOException {
		final int aLength = readVInt(thePos);
		final byte[] aBytes = new byte[aLength];

		read(aBytes, thePos + vSize(aLength));

		return new String(aBytes, UTF8);
	}

	// writes at the current position

	@Override
	public void writeShort(final short theValue) throws IOException {
		writeByte((byte) (theValue >> 8));
		writeByte((byte) theValue);
	}

	@Override
	public void writeVInt(final int theValue) throws IOException {
		write(vBytes(theValue & 0xFFFFFFFFL));
	}

	@Override
	public void writeVLong(final long theValue) throws IOException {
		write(vBytes(theValue));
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
		final byte[] aBytes = theValue.getBytes(UTF8);

		writeVInt(aBytes.length);
		write(aBytes);
	}

	// writes at a given position

	@Override
	public void write(final byte[] theBytes, final long thePos) throws IOException {
		write(theBytes, thePos, 0, theBytes.length);
	}

	@Override
	public void write(final byte[] theBytes, final long thePos, final int theOffset, final int theLength) throws IOException {
		for (int i = 0; i < theLength; i++) {
			writeByte(theBytes[theOffset + i], thePos + i);
		}
	}

	@Override
	public void writeVInt(final int theValue, final long thePos) throws IOException {
		write(vBytes(theValue & 0xFFFFFFFFL), thePos);
	}

	@Override
	public void writeVLong(final long theValue, final long thePos) throws IOException {
		write(vBytes(theValue), thePos);
	}

	@Override
	public void writeFloat(final float theValue, final long thePos) throws IOException {
		writeInt(Float.floatToIntBits(theValue), thePos);
	}

	@Override
	public void writeDouble(final double theValue, final long thePos) throws IOException {
		writeLong(Double.doubleToLongBits(theValue), thePos);
	}

	@Override
	public void writeString(final String theValue, final long thePos) throws IOException {
		final byte[] aBytes = theValue.getBytes(UTF8);
		final byte[] aLength = vBytes(aBytes.length);

		write(aLength, thePos);
		write(aBytes, thePos + aLength.length);
	}

	// transfers

	/**
	 * Copies the bytes by reading them from this file and writing them at the current position of the target.
	 */
	@Override
	public long transferTo(final long thePosition, final long theLength, final IOFile theFile) throws IOException {
		final byte[] aBuffer = new byte[(int) Math.min(theLength, 64 * 1024)];
		long aDone = 0;

		while (aDone < theLength) {
			final int aCount = (int) Math.min(aBuffer.length, theLength - aDone);
			read(aBuffer, 0, aCount, thePosition + aDone);
			theFile.write(aBuffer, 0, aCount);
			aDone += aCount;
		}

		return aDone;
	}

	@Override
	public long transferTo(final long thePosition, final IOFile theFile) throws IOException {
		return transferTo(thePosition, length() - thePosition, theFile);
	}

	/**
	 * The variable-length encoding of an unsigned value.
	 */
	private static byte[] vBytes(final long theValue) {
		long aValue = theValue;
		final byte[] aBytes = new byte[vSize(aValue)];
		int i = 0;

		while ((aValue & ~0x7FL) != 0) {
			aBytes[i++] = (byte) ((aValue & 0x7F) | 0x80);
			aValue >>>= 7;
		}
		aBytes[i] = (byte) aValue;

		return aBytes;
	}

	/**
	 * The number of bytes of the variable-length encoding of an unsigned value.
	 */
	private static int vSize(final long theValue) {
		long aValue = theValue;
		int aSize = 1;

		while ((aValue & ~0x7FL) != 0) {
			aSize++;
			aValue >>>= 7;
		}

		return aSize;
	}
}
