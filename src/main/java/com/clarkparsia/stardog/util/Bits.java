package com.clarkparsia.stardog.util;

/**
 * <p>Bit manipulation of longs.  A range of bits is given by its lowest bit, inclusive, and its highest bit,
 * exclusive, bit 0 being the least significant.</p>
 */
public final class Bits {

	private Bits() {
	}

	public static boolean isSet(final long theBits, final int theBit) {
		return (theBits & (1L << theBit)) != 0;
	}

	/**
	 * The mask with the bits from theFrom up to, not including, theTo set.
	 */
	public static long bitMask(final int theFrom, final int theTo) {
		final long aWidthMask = theTo - theFrom >= 64 ? -1L : (1L << (theTo - theFrom)) - 1;

		return aWidthMask << theFrom;
	}

	/**
	 * The value held in the given range, shifted down to bit 0.
	 */
	public static long extractBits(final long theBits, final int theFrom, final int theTo) {
		return (theBits & bitMask(theFrom, theTo)) >>> theFrom;
	}

	/**
	 * Stores the low bits of the value in the given range, leaving the other bits as they are.
	 */
	public static long setBits(final long theBits, final long theValue, final int theFrom, final int theTo) {
		final long aMask = bitMask(theFrom, theTo);

		return (theBits & ~aMask) | ((theValue << theFrom) & aMask);
	}

	/**
	 * Sets every bit of the given range.
	 */
	public static long setBits(final long theBits, final int theFrom, final int theTo) {
		return theBits | bitMask(theFrom, theTo);
	}
}
