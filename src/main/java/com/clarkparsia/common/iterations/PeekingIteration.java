package com.clarkparsia.common.iterations;

/**
 * <p>An {@link Iteration} which can look at the next element without consuming it.</p>
 *
 * @param <T> the type of the elements
 * @param <E> the type of exception thrown while iterating
 */
public interface PeekingIteration<T, E extends Exception> extends Iteration<T, E> {

	/**
	 * Return the element the next call to {@link #next} will return, without consuming it
	 *
	 * @return the next element
	 * @throws E if there is an error while iterating
	 * @throws java.util.NoSuchElementException if there are no more elements
	 */
	public T peek() throws E;
}
