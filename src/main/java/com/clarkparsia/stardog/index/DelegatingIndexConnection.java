/*
 * Wraps another index connection and forwards every call to it, so subclasses can override only
 * the calls they need to change. Equality and hash code follow the wrapped connection.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.plan.cache.PlanCache;

/**
 * Base class for delegating index connection wrappers.
 */
public class DelegatingIndexConnection implements IndexConnection {

	private final IndexConnection delegate;

	public DelegatingIndexConnection(final IndexConnection connection) {
		delegate = connection;
	}

	protected IndexConnection getConnection() {
		return delegate;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DelegatingIndexConnection that = (DelegatingIndexConnection) o;

		// Two wrappers are equal only if they have the same concrete class and their wrapped
		// connections are equal.
		return delegate != null ?
		            delegate.equals(that.delegate) :
		            that.delegate == null;
	}

	@Override
	public int hashCode() {
		return delegate != null ? delegate.hashCode() : 0;
	}

	@Override
	public boolean isOpen() {
		return getConnection().isOpen();
	}

	@Override
	public IndexReader getReader() {
		return getConnection().getReader();
	}

	@Override
	public IndexWriter getWriter() {
		return getConnection().getWriter();
	}

	@Override
	public PlanCache getPlanCache() {
		return getConnection().getPlanCache();
	}

	@Override
	public void close() throws IndexException {
		// Closes the wrapped field directly, so it is not affected by a subclass overriding
		// getConnection.
		delegate.close();
	}
}
