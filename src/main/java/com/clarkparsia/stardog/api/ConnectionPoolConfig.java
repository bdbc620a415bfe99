package com.clarkparsia.stardog.api;

import com.clarkparsia.common.pool.PoolConfig;
import com.clarkparsia.common.pool.Poolable;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.impl.PooledConnection;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * <p>The configuration of a {@link ConnectionPool}: the connections it holds are made from a
 * {@link ConnectionConfiguration}.</p>
 *
 * <code><pre>
 * ConnectionPool aPool = ConnectionPoolConfig.using(ConnectionConfiguration.from("snarl://localhost:5820/myDb"))
 *                                            .minPool(5).maxPool(100).create();
 * </pre></code>
 *
 */
public final class ConnectionPoolConfig extends PoolConfig<Connection, StardogException> {

	private final ConnectionConfiguration mConnectionConfig;

	private ConnectionPoolConfig(final ConnectionConfiguration theConnectionConfig) {
		mConnectionConfig = theConnectionConfig;
	}

	/**
	 * @param theConnectionConfig the configuration of the pooled connections
	 * @return a pool configuration with the default settings
	 */
	public static ConnectionPoolConfig using(final ConnectionConfiguration theConnectionConfig) {
		return new ConnectionPoolConfig(theConnectionConfig);
	}

	@Override
	public ConnectionPoolConfig minPool(final int theMinPool) {
		super.minPool(theMinPool);
		return this;
	}

	@Override
	public ConnectionPoolConfig maxPool(final int theMaxPool) {
		super.maxPool(theMaxPool);
		return this;
	}

	@Override
	public ConnectionPoolConfig expiration(final long theTimeout, final TimeUnit theUnit) {
		super.expiration(theTimeout, theUnit);
		return this;
	}

	@Override
	public ConnectionPoolConfig growAtCapacity() {
		super.growAtCapacity();
		return this;
	}

	/**
	 * Create the pool.  Its connections are opened when needed; a connection handed back to the pool is rolled
	 * back, and one that is closed or idle for too long is dropped.
	 *
	 * @return the pool
	 */
	@Override
	public ConnectionPool create() {
		final GenericObjectPool<Connection> aPool = new GenericObjectPool<Connection>(new ConnectionFactory(), mConfig);
		aPool.setMinIdle(mMinPool);
		aPool.setTestOnBorrow(true);

		return new ConnectionPool() {
			@Override
			public Connection obtain() throws StardogException {
				try {
					return aPool.borrowObject();
				}
				catch (Exception e) {
					throw new StardogException("Cannot obtain a connection from the pool", e);
				}
			}

			@Override
			public void release(final Connection theConnection) throws StardogException {
				try {
					aPool.returnObject(theConnection);
				}
				catch (Exception e) {
					throw new StardogException("Cannot release a connection to the pool", e);
				}
			}

			@Override
			public void shutdown() throws StardogException {
				try {
					aPool.close();
				}
				catch (Exception e) {
					throw new StardogException("Cannot shut down the connection pool", e);
				}
			}
		};
	}

	/**
	 * Makes the pooled connections: each connection of the configuration is wrapped in a {@link PooledConnection},
	 * which is rolled back when it goes back into the pool.
	 */
	private final class ConnectionFactory extends BasePoolableObjectFactory<Connection> {
		@Override
		public Connection makeObject() throws Exception {
			return new PooledConnection(mConnectionConfig.connect());
		}

		@Override
		public void destroyObject(final Connection theConnection) throws Exception {
			theConnection.close();
		}

		@Override
		public boolean validateObject(final Connection theConnection) {
			try {
				return theConnection.isOpen();
			}
			catch (StardogException e) {
				return false;
			}
		}

		@Override
		public void activateObject(final Connection theConnection) throws Exception {
			((Poolable<?>) theConnection).activate();
		}

		@Override
		public void passivateObject(final Connection theConnection) throws Exception {
			((Poolable<?>) theConnection).deactivate();
		}
	}
}
