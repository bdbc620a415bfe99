package com.clarkparsia.common.pool;

/**
 * Interface for a pool to manage objects of class T, will and can throw exceptions of class E
 *
 * @param <T>
 * @param <E>
 */
public interface Pool <T, E extends Exception> {

	/**
	 * Obtain an object of type T from the pool
	 *
	 * @return the object of type T
	 *
	 * @throws E
	 */
	public T obtain() throws E;

	/**
	 * Shutdown the pool
	 *
	 * @throws E
	 */
	public void shutdown() throws E;

	/**
	 * Release the object of type T back to the pool
	 *
	 * @param theObject the object
	 *
	 * @throws E
	 */
	public void release(T theObject) throws E;
}
