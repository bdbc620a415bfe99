package com.clarkparsia.stardog.server;

import com.clarkparsia.stardog.DatabaseConnection;

import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>A {@link GraphQueryResult} which owns the connection that produced it: closing the result closes the
 * connection.  Used by the servers to hand the result of a query over to the code writing it out to the client.</p>
 *
 */
public final class ConnectionFinishGraphQueryResult implements GraphQueryResult {

	private final GraphQueryResult mResult;

	private final DatabaseConnection mConnection;

	private boolean mClosed = false;

	/**
	 * @param theResult the result to wrap
	 * @param theConnection the connection which produced the result, closed along with the result
	 */
	public ConnectionFinishGraphQueryResult(final GraphQueryResult theResult, final DatabaseConnection theConnection) {
		mResult = theResult;
		mConnection = theConnection;
	}

	@Override
	public Map<String, String> getNamespaces() {
		return mResult.getNamespaces();
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return mResult.hasNext();
	}

	@Override
	public Statement next() throws QueryEvaluationException {
		return mResult.next();
	}

	@Override
	public void remove() throws QueryEvaluationException {
		mResult.remove();
	}

	/**
	 * Close the result and then the connection; only the first call has an effect.
	 */
	@Override
	public void close() throws QueryEvaluationException {
		if (mClosed) {
			return;
		}

		mClosed = true;

		ConnectionFinishTupleQueryResult.close(mResult, mConnection);
	}
}
