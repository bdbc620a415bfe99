package com.clarkparsia.common.base;

/**
 * The key of a typed value held in {@link Options}, with the value used when none is set.
 *
 * @param <T> the type of the value
 */
public final class Option<T> {

	private final String mName;

	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		mName = theName;
		mDefaultValue = theDefaultValue;
	}

	/**
	 * Creates a new option.
	 *
	 * @param theName the name of the option
	 * @param theDefaultValue the value of the option when it is not set
	 * @return the option
	 */
	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<T>(theName, theDefaultValue);
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public String toString() {
		return mName;
	}
}
