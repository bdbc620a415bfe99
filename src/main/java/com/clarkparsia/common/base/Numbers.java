package com.clarkparsia.common.base;

/**
 * Utility methods for numbers.
 */
public final class Numbers {

	private static final String[] SUFFIXES = { "", "K", "M", "B", "T" };

	private Numbers() {
	}

	/**
	 * Formats a count in short form with one decimal and a decimal suffix, e.g. 1,234,567 gives "1.2M".
	 * Values below 1000 are given as they are, e.g. "999".
	 *
	 * @param theNumber the number
	 * @return the readable form
	 */
	public static String readable(final long theNumber) {
		if (Math.abs(theNumber) < 1000) {
			return String.valueOf(theNumber);
		}

		return scaled(theNumber);
	}

	/**
	 * Formats a number in short form like {@link #readable(long)}; values below 1000 keep two decimals,
	 * e.g. 0.4567 gives "0.46".
	 *
	 * @param theNumber the number
	 * @return the readable form
	 */
	public static String readable(final double theNumber) {
		if (Math.abs(theNumber) < 1000) {
			return String.format("%.2f", theNumber);
		}

		return scaled(theNumber);
	}

	private static String scaled(final double theNumber) {
		double aValue = theNumber;
		int aSuffix = 0;

		while (Math.abs(aValue) >= 1000 && aSuffix < SUFFIXES.length - 1) {
			aValue /= 1000;
			aSuffix++;
		}

		return String.format("%.1f%s", aValue, SUFFIXES[aSuffix]);
	}

	/**
	 * Boxes the value in the smallest box holding it: an {@link Integer} when it fits in an int, a
	 * {@link Long} otherwise. The same value always gives an equal box, so the result can be used as a key.
	 *
	 * @param theValue the value
	 * @return the boxed value
	 */
	public static Number valueOf(final long theValue) {
		if (theValue >= Integer.MIN_VALUE && theValue <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) theValue);
		}

		return Long.valueOf(theValue);
	}
}
