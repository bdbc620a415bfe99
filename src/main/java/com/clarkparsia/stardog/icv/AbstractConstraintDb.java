/*
 * Serializes changes to the constraint store with one read-write lock. Add, remove and clear take
 * the write lock and listing takes the read lock, and each then delegates to an abstract hook that
 * subclasses implement. The public methods are final, so a subclass cannot skip the locking.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.impl.Change;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractConstraintDb implements ConstraintDb {

	/**
	 * Shared by all four public methods, so several getConstraints calls can run together while
	 * any change waits for them.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * {@inheritDoc}
	 */
	public final void addConstraints(Collection<Constraint> theConstraints) throws StardogException {
		lock.writeLock().lock();

		try {
			changeConstraints(Change.add(theConstraints));
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	protected abstract void changeConstraints(Change<Collection<Constraint>> theChange) throws StardogException;

	/**
	 * {@inheritDoc}
	 */
	public final void removeConstraints(Collection<Constraint> theConstraints) throws StardogException {
		lock.writeLock().lock();

		try {
			changeConstraints(Change.remove(theConstraints));
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void clearConstraints() throws StardogException {
		lock.writeLock().lock();

		try {
			_clearConstraints();
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final Iterable<Constraint> getConstraints() throws StardogException {
		lock.readLock().lock();

		try {
			// The read lock is released as soon as the Iterable is returned, so the caller
			// iterates over it outside the lock.
			return _getConstraints();
		}
		finally {
			lock.readLock().unlock();
		}
	}

	protected abstract Iterable<Constraint> _getConstraints() throws StardogException;

	protected abstract void _clearConstraints() throws StardogException;
}
