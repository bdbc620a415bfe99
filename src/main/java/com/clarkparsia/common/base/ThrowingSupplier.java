package com.clarkparsia.common.base;

/**
 * A supplier whose {@link #get()} may fail with a checked exception.
 *
 * @param <T> the type of the supplied object
 * @param <E> the type of the exception
 */
public interface ThrowingSupplier<T, E extends Exception> {

	/**
	 * Returns an instance of the supplied type.
	 *
	 * @return the object
	 * @throws E if the object cannot be supplied
	 */
	public T get() throws E;
}
