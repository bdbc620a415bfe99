/*
 * Builds pools backed by commons-pool and filled from the given factory. Each call to create()
 * makes a new GenericObjectPool from the inherited settings and returns a Pool that passes obtain,
 * release and shutdown straight to it.
 */
package com.clarkparsia.stardog.util;

import com.clarkparsia.common.pool.Pool;
import com.clarkparsia.common.pool.PoolConfig;
import com.clarkparsia.stardog.StardogException;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * <p>A {@link PoolConfig} creating pools backed by a commons-pool {@link GenericObjectPool}.  Errors of the pool are
 * reported as {@link StardogException}s.</p>
 *
 * @param <T> the type of the pooled objects
 */
public class ApachePoolConfig<T> extends PoolConfig<T, StardogException> {

	private final PoolableObjectFactory<T> mFactory;

	public ApachePoolConfig(final PoolableObjectFactory<T> theFactory) {
		mFactory = theFactory;
	}

	@Override
	public Pool<T, StardogException> create() {
		// Each call makes a separate pool; any pools already built are left alone.
		final GenericObjectPool<T> aPool = new GenericObjectPool<T>(mFactory, mConfig);
		// The minimum idle count from the config is applied after the pool is built.
		aPool.setMinIdle(mMinPool);

		return new Pool<T, StardogException>() {
			@Override
			public T obtain() throws StardogException {
				try {
					// Any exception from the pool or its factory is rethrown as a StardogException
					// with the original as its cause.
					return aPool.borrowObject();
				}
				catch (Exception e) {
					throw new StardogException("Cannot obtain an object from the pool", e);
				}
			}

			@Override
			public void release(final T theObject) throws StardogException {
				try {
					aPool.returnObject(theObject);
				}
				catch (Exception e) {
					throw new StardogException("Cannot release an object to the pool", e);
				}
			}

			@Override
			public void shutdown() throws StardogException {
				try {
					aPool.close();
				}
				catch (Exception e) {
					throw new StardogException("Cannot shut down the pool", e);
				}
			}
		};
	}
}
