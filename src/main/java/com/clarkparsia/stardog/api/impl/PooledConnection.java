/*
 * Adapts a connection to a pool: activation does nothing, deactivation rolls back the wrapped
 * connection before reuse, and every other call goes to the delegate.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.common.pool.Poolable;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;

/**
 * @see com.clarkparsia.stardog.api.Connection
 */
public final class PooledConnection extends DelegatingConnection implements Poolable<StardogException>, Connection {

	public PooledConnection(final Connection connection) {
		super(connection);
	}

	public void activate() throws StardogException {
	}

	public void deactivate() throws StardogException {
		getConnection().rollback();
	}

}
