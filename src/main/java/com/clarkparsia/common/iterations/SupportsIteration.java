package com.clarkparsia.common.iterations;

/**
 * <p>Something whose contents can be iterated over with an {@link Iteration}.</p>
 *
 * @param <T> the type of the elements
 * @param <E> the type of exception thrown while iterating
 */
public interface SupportsIteration<T, E extends Exception> {

	/**
	 * Return an iteration over the contents. The caller must close it.
	 *
	 * @return the iteration
	 * @throws E if the iteration cannot be created
	 */
	public Iteration<T, E> iteration() throws E;
}
