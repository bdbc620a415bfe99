package com.clarkparsia.common.util.concurrent.locks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;

/**
 * Base class for {@link Lock2} implementations.  The locked state is kept in an atomic flag; {@link #tryLock()}
 * checks that flag and calls {@link #lock()} if it is free, and the timed and interruptible acquisition methods
 * are defined in terms of {@link #tryLock()}.
 */
public abstract class AbstractLock2 implements Lock2 {

	protected AtomicBoolean locked = new AtomicBoolean(false);

	@Override
	public boolean isLocked() {
		return locked.get();
	}

	/**
	 * isLocked reads only the flag, so lock() must set it for this check to see the lock as held.
	 * Holding the monitor makes the check and lock() one step for every caller of tryLock().
	 */
	public boolean tryLock() {
		//guarantee entire tryLock is performed as atomic unit wrt. locked flag
		synchronized (this) {
			if (isLocked()) {
				return false;
			}
			else {
				lock();
				return true;
			}
		}
	}

	/**
	 * Spins on tryLock() until the time is used up, so a zero time still tries once. An interrupt
	 * throws InterruptedException, and Thread.interrupted() clears the flag.
	 */
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		final long startTime = System.nanoTime();
		final long timeout = unit.toNanos(time);

		do {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			if (tryLock()) {
				return true;
			}
		}
		while (timeout >= System.nanoTime() - startTime);

		return false;
	}

	public void lockInterruptibly() throws InterruptedException {
		// Uses a one-day bound, so both an interrupt and a full day without the lock surface as
		// InterruptedException.
		if (!tryLock(1, TimeUnit.DAYS)) {
			throw new InterruptedException();
		}
	}

	public Condition newCondition() {
		return null;
	}
}
