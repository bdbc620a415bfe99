/*
 * Runs a select query through executeSelect from QueryBase and passes its rows to a
 * TupleQueryResultHandler. The no-argument evaluate fills a TupleQueryResultBuilder through that
 * same path and returns what it built.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.api.Query;

import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.impl.TupleQueryResultBuilder;

/**
 * <p>A query that returns a solution set</p>
 */
final class SelectQuery extends QueryBase implements TupleQuery {

	SelectQuery(final StardogRepositoryConnection theCxn, final Query theQuery) {
		super(theCxn, theQuery);
	}

	/**
	 * Every row is buffered in the builder before returning.
	 */
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		TupleQueryResultBuilder aBuilder = new TupleQueryResultBuilder();

		evaluate(aBuilder);

		return aBuilder.getQueryResult();
	}

	/**
	 * Sends start, one handleSolution per row, then end; any exception, even from the handler,
	 * becomes a QueryEvaluationException.
	 */
	public void evaluate(final TupleQueryResultHandler theHandler) throws QueryEvaluationException {
		TupleQueryResult aResults = null;
		try {
			aResults = executeSelect();

			theHandler.startQueryResult(aResults.getBindingNames());

			while (aResults.hasNext()) {
				theHandler.handleSolution(aResults.next());
			}

			theHandler.endQueryResult();
		}
		catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
		finally {
			// Stays null when executeSelect throws, so there is nothing to close.
			if (aResults != null) {
				aResults.close();
			}
		}
	}
}
