package com.clarkparsia.common.util.concurrent.locks;

/**
 * An {@link ExclusiveLock} held by at most one owner at a time. The lock is not reentrant and not bound to
 * a thread: locking it again waits, even in the thread holding it, and any thread may unlock it.
 */
final class DefaultExclusiveLock extends AbstractLock2 implements ExclusiveLock {

	/**
	 * Waits until the lock is free, then takes it. Interrupts while waiting are ignored and the interrupt
	 * status is restored once the lock is taken.
	 */
	@Override
	public synchronized void lock() {
		boolean aInterrupted = false;

		while (locked.get()) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				aInterrupted = true;
			}
		}

		locked.set(true);

		if (aInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Frees the lock and wakes the threads waiting for it.
	 */
	@Override
	public synchronized void unlock() {
		locked.set(false);

		notifyAll();
	}
}
