package com.clarkparsia.common.hash;

import com.google.common.hash.PrimitiveSink;

import java.nio.charset.Charset;

/**
 * Base of {@link PrimitiveSink} implementations which take every value as longs: a subclass implements
 * {@link #putLong(long)} only. Smaller integral values, chars and booleans (1 or 0) are widened to a long;
 * floats and doubles are put as their bits; byte arrays and strings are put one byte or char at a time.
 */
public abstract class AbstractPrimitiveSink implements PrimitiveSink {

	@Override
	public abstract PrimitiveSink putLong(final long theLong);

	@Override
	public PrimitiveSink putByte(final byte theByte) {
		return putLong(theByte);
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes) {
		return putBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes, final int theOffset, final int theLength) {
		for (int i = theOffset; i < theOffset + theLength; i++) {
			putByte(theBytes[i]);
		}

		return this;
	}

	@Override
	public PrimitiveSink putShort(final short theShort) {
		return putLong(theShort);
	}

	@Override
	public PrimitiveSink putInt(final int theInt) {
		return putLong(theInt);
	}

	@Override
	public PrimitiveSink putFloat(final float theFloat) {
		return putInt(Float.floatToRawIntBits(theFloat));
	}

	@Override
	public PrimitiveSink putDouble(final double theDouble) {
		return putLong(Double.doubleToRawLongBits(theDouble));
	}

	@Override
	public PrimitiveSink putBoolean(final boolean theBoolean) {
		return putByte(theBoolean ? (byte) 1 : (byte) 0);
	}

	@Override
	public PrimitiveSink putChar(final char theChar) {
		return putLong(theChar);
	}

	@Override
	public PrimitiveSink putString(final CharSequence theString) {
		for (int i = 0; i < theString.length(); i++) {
			putChar(theString.charAt(i));
		}

		return this;
	}

	@Override
	public PrimitiveSink putString(final CharSequence theString, final Charset theCharset) {
		return putBytes(theString.toString().getBytes(theCharset));
	}
}
