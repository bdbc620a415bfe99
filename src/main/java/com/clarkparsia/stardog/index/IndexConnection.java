package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.plan.cache.PlanCache;

/**
 * <p>A connection to an {@link Index}, opened with {@link Index#openConnection()}. It hands out readers over the
 * current index data and a writer whose committed changes update the index.</p>
 */
public interface IndexConnection {

	/**
	 * Returns true while this connection and its index are open.
	 *
	 * @return true if the connection can be used
	 */
	boolean isOpen();

	/**
	 * Returns a new reader over the index data current at the time of the call. The caller closes it when done.
	 *
	 * @return a reader
	 */
	IndexReader getReader();

	/**
	 * Returns the writer of this connection. Repeated calls give the same writer until it is closed.
	 *
	 * @return the writer
	 */
	IndexWriter getWriter();

	/**
	 * Returns the query plan cache of the index.
	 *
	 * @return the plan cache
	 */
	PlanCache getPlanCache();

	/**
	 * Closes the connection together with its writer and any reader it handed out that is still open.
	 *
	 * @throws IndexException if closing fails
	 */
	void close() throws IndexException;
}
