package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.query.IndexQuery;

import java.util.Collection;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>An implementation of the {@link ConstraintViolation} interface based on the result bindings of a constraint query.</p>
 */
public final class TupleResultConstraintViolation extends AbstractConstraintViolation<BindingSet> {

	/** the query used to evaluation the constraint */
	private final IndexQuery query;

	/** result of evaluating the query */
	private final TupleQueryResult result;

	/** set to true if there are any violations */
	private final boolean hasViolations;

	/** set to true if the result has been fetched, or closed at construction because it was empty */
	private boolean resultFetched = false;

	/**
	 * Create a new TupleResultConstraintViolation
	 *
	 * @param theContexts the contexts which were checked
	 * @param theConstraint the constraint which was violated
	 * @param theQuery the query which checked the constraint
	 * @throws StardogException
	 * @throws QueryEvaluationException
	 */
	TupleResultConstraintViolation(final Collection<URI> theContexts, final Constraint theConstraint, final IndexQuery theQuery) throws StardogException, QueryEvaluationException {
		super(theContexts, theConstraint);

		query = theQuery;
		// The query runs eagerly in the constructor. hasNext only peeks, so the first row is still
		// available in the stored result.
		result =  query.executeSelect();
		boolean aHasNext = false;
		try {
			aHasNext = result.hasNext();
		}
		finally {
			if (!aHasNext) {
				result.close();
			}
		}
		// This flag is fixed at construction and does not change if the data changes later.
		hasViolations = aHasNext;
		// an empty result is closed here, so any later caller gets a fresh result from the query
		resultFetched = !aHasNext;
	}

	public List<String> getBindingNames() {
		return result.getBindingNames();
	}

	/** {@inheritDoc} */
	public boolean hasViolations() {
		return hasViolations;
	}

	/**
	 * Synchronized so that at most one caller gets the already-open result, and none when it was
	 * empty and closed at construction. Every other call re-runs the query to get a fresh, unread
	 * result.
	 */
	public synchronized TupleQueryResult getTupleQueryResult() throws StardogException {
		if (resultFetched) {
			return query.executeSelect();
		}

		resultFetched = true;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Iteration<BindingSet, StardogException> getViolations() throws StardogException {
		// The caller owns the returned iteration and must close it to close the underlying query
		// result.
		final TupleQueryResult queryResult = getTupleQueryResult();

		return new Iteration<BindingSet, StardogException>() {
			@Override
			public BindingSet next() throws StardogException {
				try {
					return queryResult.next();
				} catch (QueryEvaluationException e) {
					throw new StardogException(e);
				}
			}

			@Override
			public boolean hasNext() throws StardogException {
				try {
					return queryResult.hasNext();
				} catch (QueryEvaluationException e) {
					throw new StardogException(e);
				}
			}

			public void close() throws StardogException {
				try {
					queryResult.close();
				} catch (QueryEvaluationException e) {
					throw new StardogException(e);
				}
			}
		};
	}
}
