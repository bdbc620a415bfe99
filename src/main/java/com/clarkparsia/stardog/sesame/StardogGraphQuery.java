/*
 * Sesame graph query over a Stardog query. Both evaluate forms go through executeGraph, which
 * first flushes the connection's buffered changes. One form hands the open result to the caller,
 * who must then close it; the other streams every statement into an RDFHandler.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.StardogException;

import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.repository.RepositoryException;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

final class StardogGraphQuery extends QueryBase implements GraphQuery {

	StardogGraphQuery(StardogRepositoryConnection theConn, com.clarkparsia.stardog.api.Query theQuery) {
		super(theConn, theQuery);
	}

	/**
	 * @inherit
	 */
	public GraphQueryResult evaluate() throws QueryEvaluationException {
		try {
			return executeGraph();
		} catch (StardogException e) {
			// A StardogException whose cause is already a QueryEvaluationException is unwrapped,
			// so callers get the original error instead of one wrapped twice.
			if (e.getCause() instanceof QueryEvaluationException) {
				throw (QueryEvaluationException) e.getCause();
			}
			throw new QueryEvaluationException(e);
		}
		catch (RepositoryException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * @inherit
	 */
	public void evaluate(RDFHandler theHandler) throws QueryEvaluationException, RDFHandlerException {
		GraphQueryResult gqr = null;

		try {
			gqr = executeGraph();
			theHandler.startRDF();

			while (gqr.hasNext()) {
				theHandler.handleStatement(gqr.next());
			}

			theHandler.endRDF();
		} catch (Exception e) {
			// This catch also takes RDFHandlerException from the handler, so handler failures
			// reach the caller wrapped as QueryEvaluationException.
			throw new QueryEvaluationException(e);
		} finally {
			// Runs on success and on failure, so the result is closed even when the handler throws
			// midway.
			AdunaIterations.closeQuietly(gqr);
		}
	}
}
