package com.clarkparsia.common.util;

import java.util.Comparator;

/**
 * Compares objects by their <code>toString</code> so that runs of digits compare by their numeric value
 * and the other characters one by one by their case sensitive value, e.g. "q2" comes before "q10".
 */
public final class AlphaNumericComparator implements Comparator<Object> {

	/**
	 * Compares the characters other than digits by their case sensitive value.
	 */
	public static final AlphaNumericComparator CASE_SENSITIVE = new AlphaNumericComparator();

	@Override
	public int compare(final Object theFirst, final Object theSecond) {
		final String aFirst = theFirst.toString();
		final String aSecond = theSecond.toString();

		int i = 0;
		int j = 0;

		while (i < aFirst.length() && j < aSecond.length()) {
			final char aChar1 = aFirst.charAt(i);
			final char aChar2 = aSecond.charAt(j);

			if (Character.isDigit(aChar1) && Character.isDigit(aChar2)) {
				// compare the two digit runs by value: leading zeros are skipped, then the longer run is
				// the greater number, and runs of the same length compare digit by digit
				final int aEnd1 = digitRunEnd(aFirst, i);
				final int aEnd2 = digitRunEnd(aSecond, j);

				final int aStart1 = skipZeros(aFirst, i, aEnd1);
				final int aStart2 = skipZeros(aSecond, j, aEnd2);

				final int aLength1 = aEnd1 - aStart1;
				final int aLength2 = aEnd2 - aStart2;

				if (aLength1 != aLength2) {
					return aLength1 - aLength2;
				}

				final int aCompare = aFirst.substring(aStart1, aEnd1).compareTo(aSecond.substring(aStart2, aEnd2));

				if (aCompare != 0) {
					return aCompare;
				}

				i = aEnd1;
				j = aEnd2;
			}
			else {
				if (aChar1 != aChar2) {
					return aChar1 - aChar2;
				}

				i++;
				j++;
			}
		}

		// a string which is a prefix of the other comes first
		return (aFirst.length() - i) - (aSecond.length() - j);
	}

	private static int digitRunEnd(final String theString, final int theStart) {
		int aEnd = theStart;

		while (aEnd < theString.length() && Character.isDigit(theString.charAt(aEnd))) {
			aEnd++;
		}

		return aEnd;
	}

	private static int skipZeros(final String theString, final int theStart, final int theEnd) {
		int aStart = theStart;

		while (aStart < theEnd - 1 && theString.charAt(aStart) == '0') {
			aStart++;
		}

		return aStart;
	}
}
