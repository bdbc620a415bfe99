package com.clarkparsia.common.pool;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * <p>A configuration object used to specify the configuration of object pools.  Here's an example of an object pool:</p>
 * <code><pre>
 *
 * final Pool<Object, RuntimeException> aPool = new PoolConfig<Object, RuntimeException>() {...}.create();
 *
 * try {
 *     Object anObj = aPool.obtain();
 *     ...
 * }
 * finally {
 *     aPool.release(anObj);
 * }
 *
 * </pre></code>
 *
 * @param <T>
 * @param <E>
 */
public abstract class PoolConfig<T, E extends Exception> {

	/**
	 * Kept apart from mConfig; nothing in this class copies it into mConfig, so create() has to
	 * apply it itself.
	 */
	protected int mMinPool = 0;
	protected final GenericObjectPool.Config mConfig = new GenericObjectPool.Config();

	/**
	 * Defaults go through the public setters so they follow the same rules: no idle limit, at most
	 * 1000 checked out, 30 minute idle expiry, and waiting without a limit when the pool is
	 * exhausted.
	 */
	protected PoolConfig() {
		maxIdle(-1);
		maxPool(1000);
		expiration(30, TimeUnit.MINUTES);
		// Each capacity setter overwrites whenExhaustedAction, so whichever of growAtCapacity,
		// failAtCapacity or blockAtCapacity runs last wins.
		blockAtCapacity(-1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Idle pool instances may be kept around.  maxIdle sets the maximum number of instances that may be kept in the pool
	 * when released.
	 *
	 * @param theMaxIdle the maximum number of instances
	 * @return
	 *
	 * @see #minPool(int)
	 * @see #maxPool(int)
	 */
	public PoolConfig<T, E> maxIdle(int theMaxIdle) {
		mConfig.maxIdle = theMaxIdle;
		return this;
	}

	/**
	 * maxPool sets the maximum number of instances that may be checked out of the pool at any one time.
	 *
	 * Default: 1000
	 *
	 * @param theMaxActive the maximum number of checked out instances
	 * @return
	 */
	public PoolConfig<T,E> maxPool(int theMaxActive) {
		mConfig.maxActive = theMaxActive;

		return this;
	}

	/**
	 * The minimum number of pool instances that will be stored in the pool at any one time.  Note that this is not the
	 * number of instances that will be started up immediately upon creation, only the number that will be kept around
	 * during periods of inactivity.
	 *
	 * @param theMinParam
	 * @return
	 *
	 * @see #maxIdle(int)
	 */
	public PoolConfig<T, E> minPool(int theMinParam) {
		// Not written to mConfig here, so it only takes effect if create() passes it on.
		mMinPool = theMinParam;

		return this;
	}

	/**
	 * Configures this to grow without bounds if all of the existing pool instances are in use.
	 *
	 * @return
	 */
	public PoolConfig<T,E> growAtCapacity() {
		// The cap is lifted first so that growing is not limited by an earlier maxPool value.
		maxPool(-1);
		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;

		return this;
	}

	/**
	 * Configures this to throw an exception if all of the existing pool instances are in use.
	 *
	 * @return
	 */
	public PoolConfig<T,E> failAtCapacity() {
        mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
        return this;
    }

	/**
	 * Configures this to block the client for a specified timeout if all of the existing pool instances are in use.  If
	 * a pool instance does not become available within the specified timeout, an exception will be thrown to the client.
	 * If the specified timeout is less than 0, this will block the client indefinitely.
	 *
	 * @param theTimeout the timeout
	 * @param theUnit the unit of time associated with the timeout
	 *
	 * @return this
	 */
	public PoolConfig<T,E> blockAtCapacity(final long theTimeout, TimeUnit theUnit) {
		// Every negative timeout becomes -1, meaning wait with no limit; zero and positive values
		// are converted to milliseconds.
		if (theTimeout < 0) {
			mConfig.maxWait = -1;
		}
		else {
			mConfig.maxWait = theUnit.toMillis(theTimeout);
		}

		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;

		return this;
	}

	/**
	 * Configures the pool instances so that they will not be automatically expired due to inactivity.
	 *
	 * @return this
	 */
	public PoolConfig<T,E> noExpiration() {
		return expiration(-1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Configures the pool instances so that they will be automatically expired
	 * after a given timeout.
	 *
	 * @param theTimeout the timeout
	 * @param theUnit the unit of time associated with the timeout
	 *
	 * @return this
	 */
	public PoolConfig<T,E> expiration(final long theTimeout, TimeUnit theUnit) {
		// Only exactly -1 turns eviction off; any other value, including other negatives, is
		// converted as given.
		if (theTimeout == -1) {
			mConfig.minEvictableIdleTimeMillis = -1;
			mConfig.timeBetweenEvictionRunsMillis = -1;
		}
		else {
            mConfig.minEvictableIdleTimeMillis = theUnit.toMillis(theTimeout);
            // The evictor runs ten times per idle lifetime. For 30 minutes, the idle limit is
            // 1,800,000 ms and runs come every 180,000 ms. Timeouts under 10 ms give 0 through
            // integer division.
            mConfig.timeBetweenEvictionRunsMillis = mConfig.minEvictableIdleTimeMillis / 10L;
		}

		return this;
	}

	/**
	 * Create a new instance of the pool specified by this configuration
	 *
	 * @return the created pool
	 */
	public abstract Pool<T, E> create();
}
