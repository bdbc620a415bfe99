package com.clarkparsia.common.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

/**
 * Extends {@link Lock} to provide an <code>isLocked()</code> to check the lock.
 */
public interface Lock2 extends Lock {

	/**
	 * Determines if the lock is currently held.
	 *
	 * @return <code>true</code> if the lock is locked.
	 */
	boolean isLocked();
}
