package com.clarkparsia.stardog.server;

import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.DatabaseConnection;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>A {@link BooleanQueryResult} which owns the connection that produced it: closing the result closes the
 * connection.  Used by the servers to hand the result of a query over to the code writing it out to the client.</p>
 *
 */
public final class ConnectionFinishBooleanQueryResult implements BooleanQueryResult {

	private final BooleanQueryResult mResult;

	private final DatabaseConnection mConnection;

	private boolean mClosed = false;

	/**
	 * @param theResult the result to wrap
	 * @param theConnection the connection which produced the result, closed along with the result
	 */
	public ConnectionFinishBooleanQueryResult(final BooleanQueryResult theResult, final DatabaseConnection theConnection) {
		mResult = theResult;
		mConnection = theConnection;
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return mResult.hasNext();
	}

	@Override
	public Boolean next() throws QueryEvaluationException {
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
