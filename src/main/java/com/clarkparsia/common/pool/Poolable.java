package com.clarkparsia.common.pool;

/**
 * Interface for the stuff put into pools
 *
 * @param <E> the exception class the pool can throw
 */
public interface Poolable <E extends Exception> {

	/**
	 * Take the object out of the pool so it can be used
	 *
	 * @throws E
	 */
	public void activate() throws E;

	/**
	 * Return the object back to the pool to the idle state
	 *
	 * @throws E
	 */
	public void deactivate() throws E;
}
