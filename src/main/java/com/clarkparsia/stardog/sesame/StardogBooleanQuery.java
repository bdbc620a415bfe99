/*
 * Sesame boolean query over a Stardog query: evaluate flushes the connection's buffered changes
 * through executeAsk and returns the single answer, wrapping any exception as
 * QueryEvaluationException.
 */
package com.clarkparsia.stardog.sesame;

import org.openrdf.query.BooleanQuery;
import org.openrdf.query.QueryEvaluationException;

final class StardogBooleanQuery extends QueryBase implements BooleanQuery {

	StardogBooleanQuery(StardogRepositoryConnection theConn, com.clarkparsia.stardog.api.Query theQuery) {
		super(theConn, theQuery);
	}

	/**
	 * @inherit
	 */
	public boolean evaluate() throws QueryEvaluationException {
		try {
			return executeAsk().next();
		} catch (Exception e) {
			throw new QueryEvaluationException(e);
		}
	}
}
