package com.clarkparsia.common.util.concurrent.locks;

/**
 * Utilities for {@link Lock2} implementations.
 */
public final class Locks {

	/**
	 * Factory for an {@link ExclusiveLock}.
	 * @return the newly created <code>ExclusiveLock</code>
	 */
	public static ExclusiveLock newExclusiveLock() {
		// Each call makes a new lock; locks from separate calls do not exclude each other.
		return new DefaultExclusiveLock();
	}

	private Locks() {
	}
}
