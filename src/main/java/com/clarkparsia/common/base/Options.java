package com.clarkparsia.common.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable set of values keyed by {@link Option}. An option which is not set has its default value. Two
 * option sets are equal when they hold the same values.
 */
public final class Options {

	private final Map<Option<?>, Object> mValues = new LinkedHashMap<Option<?>, Object>();

	private Options() {
	}

	/**
	 * Creates an empty set of options.
	 *
	 * @return the options
	 */
	public static Options create() {
		return new Options();
	}

	/**
	 * Creates a set of options holding the given value.
	 */
	public static <T> Options of(final Option<T> theOption, final T theValue) {
		return create().set(theOption, theValue);
	}

	/**
	 * Creates a set of options holding the given values.
	 */
	public static <T1, T2> Options of(final Option<T1> theOption1, final T1 theValue1,
	                                  final Option<T2> theOption2, final T2 theValue2) {
		return of(theOption1, theValue1).set(theOption2, theValue2);
	}

	/**
	 * Creates a set of options holding the given values.
	 */
	public static <T1, T2, T3> Options of(final Option<T1> theOption1, final T1 theValue1,
	                                      final Option<T2> theOption2, final T2 theValue2,
	                                      final Option<T3> theOption3, final T3 theValue3) {
		return of(theOption1, theValue1, theOption2, theValue2).set(theOption3, theValue3);
	}

	/**
	 * Returns the value of the option, or its default value if it is not set.
	 *
	 * @param theOption the option
	 * @return the value
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(final Option<T> theOption) {
		return mValues.containsKey(theOption) ? (T) mValues.get(theOption) : theOption.getDefaultValue();
	}

	/**
	 * Sets the value of the option, replacing any value set before.
	 *
	 * @param theOption the option
	 * @param theValue the value
	 * @return this set of options
	 */
	public <T> Options set(final Option<T> theOption, final T theValue) {
		mValues.put(theOption, theValue);

		return this;
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj == this || (theObj instanceof Options && mValues.equals(((Options) theObj).mValues));
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
