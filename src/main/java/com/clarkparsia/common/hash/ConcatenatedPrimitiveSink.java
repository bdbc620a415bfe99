/*
 * Fans each put call out to every sink in the array, in array order, with the same arguments, then
 * returns itself so chained calls keep feeding the whole group; the sinks' own return values are
 * dropped. The only state is the sink array fixed at construction. If a sink throws, the loop
 * stops there, so the sinks after it miss that value.
 */
package com.clarkparsia.common.hash;

import com.google.common.hash.PrimitiveSink;

import java.nio.charset.Charset;

/**
 * A {@link PrimitiveSink} which passes every value on to each of a list of sinks, in order, so that one
 * pass of a funnel feeds them all.
 */
public final class ConcatenatedPrimitiveSink implements PrimitiveSink {

	private final PrimitiveSink[] mSinks;

	/**
	 * @param theSinks the sinks to feed
	 */
	public ConcatenatedPrimitiveSink(final PrimitiveSink... theSinks) {
		// The varargs array is cloned so later writes to the caller's array cannot change which
		// sinks are fed; the sinks themselves are shared, not copied.
		mSinks = theSinks.clone();
	}

	@Override
	public PrimitiveSink putByte(final byte theByte) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putByte(theByte);
		}

		return this;
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes) {
		for (PrimitiveSink aSink : mSinks) {
			// Forwarding the whole array, rather than one putByte per byte, lets each sink apply
			// its own handling of arrays; with no sinks every put does nothing.
			aSink.putBytes(theBytes);
		}

		return this;
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes, final int theOffset, final int theLength) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putBytes(theBytes, theOffset, theLength);
		}

		return this;
	}

	@Override
	public PrimitiveSink putShort(final short theShort) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putShort(theShort);
		}

		return this;
	}

	@Override
	public PrimitiveSink putInt(final int theInt) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putInt(theInt);
		}

		return this;
	}

	@Override
	public PrimitiveSink putLong(final long theLong) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putLong(theLong);
		}

		return this;
	}

	@Override
	public PrimitiveSink putFloat(final float theFloat) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putFloat(theFloat);
		}

		return this;
	}

	@Override
	public PrimitiveSink putDouble(final double theDouble) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putDouble(theDouble);
		}

		return this;
	}

	@Override
	public PrimitiveSink putBoolean(final boolean theBoolean) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putBoolean(theBoolean);
		}

		return this;
	}

	@Override
	public PrimitiveSink putChar(final char theChar) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putChar(theChar);
		}

		return this;
	}

	@Override
	public PrimitiveSink putString(final CharSequence theString) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putString(theString);
		}

		return this;
	}

	@Override
	public PrimitiveSink putString(final CharSequence theString, final Charset theCharset) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putString(theString, theCharset);
		}

		return this;
	}
}
