/*
 * Adapts a pool of Stardog connections to the Sesame Sail contract. The constructor builds the
 * pool. Each getConnectionInternal call borrows one connection, wraps it so that closing it hands
 * it back to the pool, and gives it to a new StardogSailConnection. shutDownInternal shuts the
 * pool down, and Stardog errors are rethrown as SailException.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.ConnectionPool;
import com.clarkparsia.stardog.api.ConnectionPoolConfig;
import com.clarkparsia.stardog.api.impl.DelegatingConnection;

import java.util.concurrent.TimeUnit;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.sail.SailConnection;
import org.openrdf.sail.SailException;
import org.openrdf.sail.helpers.SailBase;

/**
 * <p>Implementation of the {@link org.openrdf.sail.Sail} interface for Stardog, backed by a pool of
 * {@link com.clarkparsia.stardog.api.Connection} instances.</p>
 */
public final class StardogSail extends SailBase {

	/**
	 * The default value factory
	 */
	private ValueFactory valueFactory = new ValueFactoryImpl();

	/**
	 * The connection pool
	 */
	private ConnectionPool connectionPool;

	public StardogSail(String connString) {
		this(ConnectionConfiguration.from(connString));
	}

	public StardogSail(ConnectionConfiguration config) {
		// Pool settings are a minimum of 10, a maximum of 1000, a one-hour expiration, and
		// growAtCapacity; the string constructor reaches here through
		// ConnectionConfiguration.from.
		connectionPool = ConnectionPoolConfig.using(config).minPool(10).maxPool(1000).expiration(1, TimeUnit.HOURS).growAtCapacity().create();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void shutDownInternal() throws SailException {
		try {
			connectionPool.shutdown();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected SailConnection getConnectionInternal() throws SailException {
		try {
			return new StardogSailConnection(this, new PooledConnection(connectionPool.obtain()));
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isWritable() throws SailException {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public ValueFactory getValueFactory() {
		return valueFactory;
	}

	/**
	 * Closing this wrapper releases the wrapped connection to the pool instead of closing it, so
	 * StardogSailConnection.closeInternal returns the borrowed connection.
	 */
	private final class PooledConnection extends DelegatingConnection {

		public PooledConnection(final Connection theRealConnection) {
			super(theRealConnection);
		}

		@Override
		public void close() throws StardogException {
			connectionPool.release(getConnection());
		}
	}
}
