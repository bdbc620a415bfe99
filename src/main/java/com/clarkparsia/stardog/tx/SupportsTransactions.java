package com.clarkparsia.stardog.tx;

/**
 * Internal interface for components that support explicit transactions.
 */
public interface SupportsTransactions<E extends Exception> {

	/**
	 * E is the checked exception that each lifecycle call may throw.
	 */
	public void begin() throws E;

	public void commit() throws E;

	public void rollback() throws E;
}
