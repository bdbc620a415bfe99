package com.clarkparsia.stardog.api;

import com.clarkparsia.common.pool.Pool;
import com.clarkparsia.stardog.StardogException;

/**
 * <p>A pool of {@link Connection connections} to one database, created by {@link ConnectionPoolConfig#create()}.
 * Connections taken with {@link #obtain()} are handed back with {@link #release(Object)} instead of being closed.</p>
 *
 */
public interface ConnectionPool extends Pool<Connection, StardogException> {
}
