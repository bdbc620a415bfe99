package com.clarkparsia.common.iterations;

/**
 * <p>An iterator over elements of type T whose operations may throw a checked exception of type E, and which holds
 * resources that must be released with {@link #close}.</p>
 *
 * @param <T> the type of the elements
 * @param <E> the type of exception thrown while iterating
 */
public interface Iteration<T, E extends Exception> {

	/**
	 * Return whether or not there is another element
	 *
	 * @return true if {@link #next} will return an element
	 * @throws E if there is an error while iterating
	 */
	public boolean hasNext() throws E;

	/**
	 * Return the next element
	 *
	 * @return the next element
	 * @throws E if there is an error while iterating
	 * @throws java.util.NoSuchElementException if there are no more elements
	 */
	public T next() throws E;

	/**
	 * Release the resources held by this iteration. Nothing is returned after it has been closed.
	 *
	 * @throws E if there is an error while closing
	 */
	public void close() throws E;
}
