package com.clarkparsia.common.base;

import com.google.common.base.Function;

/**
 * Additional {@link Function functions} not found in Guava's <code>Functions</code>.
 */
public final class Functions2 {

	private Functions2() {
	}

	/**
	 * Functions over strings.
	 */
	public static final class Strings {

		private Strings() {
		}

		/**
		 * Returns a function which returns the part of its input from the given index on, e.g.
		 * <code>substring(8)</code> turns "logging.file" into "file". Inputs no longer than the index give
		 * the empty string.
		 *
		 * @param theBeginIndex the index of the first character kept
		 * @return the function
		 */
		public static Function<String, String> substring(final int theBeginIndex) {
			return new Function<String, String>() {
				@Override
				public String apply(final String theInput) {
					return theInput.length() <= theBeginIndex ? "" : theInput.substring(theBeginIndex);
				}
			};
		}

		/**
		 * Returns a function which returns its input up to and including the first occurrence of the given
		 * string, e.g. <code>substringUntil(".")</code> turns "access.enabled" into "access.". An input
		 * without the string is returned whole.
		 *
		 * @param theEnd the string ending the kept part
		 * @return the function
		 */
		public static Function<String, String> substringUntil(final String theEnd) {
			return new Function<String, String>() {
				@Override
				public String apply(final String theInput) {
					final int aIndex = theInput.indexOf(theEnd);

					return aIndex < 0 ? theInput : theInput.substring(0, aIndex + theEnd.length());
				}
			};
		}
	}
}
