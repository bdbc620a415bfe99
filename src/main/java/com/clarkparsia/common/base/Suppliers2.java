package com.clarkparsia.common.base;

import com.google.common.base.Supplier;

/**
 * Additional {@link Supplier suppliers} not found in Guava's <code>Suppliers</code>.
 */
public final class Suppliers2 {

	private Suppliers2() {
	}

	/**
	 * Returns a supplier which creates a new instance of the class on each call, through its public no-arg
	 * constructor.
	 *
	 * @param theClass the class
	 * @return the supplier
	 */
	public static <T> Supplier<T> ofClass(final Class<T> theClass) {
		return new Supplier<T>() {
			@Override
			public T get() {
				try {
					return theClass.newInstance();
				}
				catch (InstantiationException e) {
					throw new IllegalStateException("Cannot create an instance of " + theClass.getName(), e);
				}
				catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot create an instance of " + theClass.getName(), e);
				}
			}
		};
	}
}
