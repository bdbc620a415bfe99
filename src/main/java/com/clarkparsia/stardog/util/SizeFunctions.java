package com.clarkparsia.stardog.util;

/**
 * <p>Common {@link SizeFunction}s.</p>
 */
public final class SizeFunctions {

	/**
	 * A boxed long: object header and value, padded to 8 bytes
	 */
	public static final SizeFunction<Long> LONG = constantSize(24);

	private SizeFunctions() {
	}

	/**
	 * A size function giving every object the same size.
	 */
	public static <T> SizeFunction<T> constantSize(final int theSize) {
		return new SizeFunction<T>() {
			@Override
			public int sizeOf(final T theObject) {
				return theSize;
			}
		};
	}
}
