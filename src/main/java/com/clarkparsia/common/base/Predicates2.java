package com.clarkparsia.common.base;

import com.google.common.base.Predicate;

/**
 * Additional {@link Predicate predicates} not found in Guava's <code>Predicates</code>.
 */
public final class Predicates2 {

	private Predicates2() {
	}

	/**
	 * Predicates over strings.
	 */
	public static final class Strings {

		private Strings() {
		}

		/**
		 * Returns a predicate which is true for the character sequences starting with the given prefix.
		 *
		 * @param thePrefix the prefix
		 * @return the predicate
		 */
		public static <T extends CharSequence> Predicate<T> withPrefix(final String thePrefix) {
			return new Predicate<T>() {
				@Override
				public boolean apply(final T theInput) {
					return theInput != null && theInput.toString().startsWith(thePrefix);
				}
			};
		}
	}
}
