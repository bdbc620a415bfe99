package com.clarkparsia.stardog.tx;

/**
 * Transactional component that also supports a prepare step for two-phase commit.
 */
public interface SupportsTwoPhase<E extends Exception> extends SupportsTransactions<E> {

	/**
	 * First phase of a two-phase commit, run before commit.
	 */
	public void prepare() throws E;
}
