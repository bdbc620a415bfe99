/*
 * Sesame repository that hands out connections drawn from one Stardog connection pool. The pool is
 * created in the constructor and shared by every connection the repository gives out. Each
 * getConnection call takes a pooled connection, wraps it so that closing it returns it to the
 * pool, and builds a StardogRepositoryConnection on it. Shutting the repository down shuts the
 * pool.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.ConnectionPool;
import com.clarkparsia.stardog.api.ConnectionPoolConfig;
import com.clarkparsia.stardog.api.impl.DelegatingConnection;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.base.RepositoryBase;

/**
 * <p>Sesame repository implementation which hands out pooled access to the Stardog database/</p>
 */
public final class StardogRepository extends RepositoryBase {

	/**
	 * The underlying connection pool implementation
	 */
	private ConnectionPool pool;


	/**
	 *
	 * @param theConnectionString the connection string defining the connection to Stardog
	 */
	public StardogRepository(String theConnectionString) {
		this(ConnectionConfiguration.from(theConnectionString));
	}	

	public StardogRepository(ConnectionConfiguration theConnectionConfig) {
		// The pool sizes, expiration and growth setting are fixed here and cannot be changed
		// through either constructor.
		pool = ConnectionPoolConfig.using(theConnectionConfig)
				.minPool(5)
				.maxPool(1000)
				.expiration(1, TimeUnit.HOURS)
				.growAtCapacity()
				.create();
	}

	/**
	 * @inherit
	 */
	public void setDataDir(File file) {
		// There is no local data directory; both accessors throw.
		throw new UnsupportedOperationException();
	}

	/**
	 * @inherit
	 */
	public File getDataDir() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @inherit
	 */
	public boolean isWritable() throws RepositoryException {
		return true;
	}

	/**
	 * @inherit
	 */
	public StardogRepositoryConnection getConnection() throws RepositoryException {
		try {
			// The PooledConnection wrapper makes StardogRepositoryConnection.close hand the
			// connection back to the pool rather than really closing it.
			return new StardogRepositoryConnection(this, new PooledConnection(pool.obtain()));
		}
		catch (StardogException e) {
			throw new RepositoryException("Unable to obtain a connection to the Stardog database.  The configuration could be incorrect or the database not available.");
		}
	}

	/**
	 * @inherit
	 */
	public ValueFactory getValueFactory() {
		return StardogValueFactory.instance();
	}

	/**
	 * @inherit
	 */
	protected void initializeInternal() throws RepositoryException {
		// no-op
	}

	/**
	 * @inherit
	 */
	protected void shutDownInternal() throws RepositoryException {
		try {
			pool.shutdown();
		}
		catch (StardogException e) {
			throw new RepositoryException("Unable to shutdown connection pool");
		}
	}

	/**
	 * A connection which when calling close(), will release the connection back to the connection pool.
	 */
	private final class PooledConnection extends DelegatingConnection {
		public PooledConnection(Connection theConnection) {
			super(theConnection);
		}

		@Override
		public void close() throws StardogException {
			// Releases the wrapped connection to the shared pool instead of closing it, so a later
			// getConnection call can obtain it again.
			pool.release(getConnection());
		}
	}
}
