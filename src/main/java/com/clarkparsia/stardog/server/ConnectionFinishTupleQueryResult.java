package com.clarkparsia.stardog.server;

import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A {@link TupleQueryResult} which owns the connection that produced it: closing the result closes the
 * connection.  Used by the servers to hand the result of a query over to the code writing it out to the client.</p>
 *
 */
public final class ConnectionFinishTupleQueryResult implements TupleQueryResult {

	private final TupleQueryResult mResult;

	private final DatabaseConnection mConnection;

	private boolean mClosed = false;

	/**
	 * @param theResult the result to wrap
	 * @param theConnection the connection which produced the result, closed along with the result
	 */
	public ConnectionFinishTupleQueryResult(final TupleQueryResult theResult, final DatabaseConnection theConnection) {
		mResult = theResult;
		mConnection = theConnection;
	}

	@Override
	public List<String> getBindingNames() {
		return mResult.getBindingNames();
	}

	@Override
	public boolean hasNext() throws QueryEvaluationException {
		return mResult.hasNext();
	}

	@Override
	public BindingSet next() throws QueryEvaluationException {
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

		close(mResult, mConnection);
	}

	/**
	 * Close the result and then, even when that fails, the connection; shared by the connection-finishing results.
	 */
	static void close(final QueryResult<?> theResult, final DatabaseConnection theConnection) throws QueryEvaluationException {
		try {
			theResult.close();
		}
		finally {
			try {
				theConnection.close();
			}
			catch (StardogException e) {
				throw new QueryEvaluationException(e);
			}
		}
	}
}
