/*
 * Runs a text search by building a SPARQL SELECT on each call from the searcher's query text,
 * threshold, limit and offset. It executes the query on the wrapped connection and lazily turns
 * each row into a numbered SearchResult. The returned results stay tied to the underlying tuple
 * result until they are consumed.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.search.SearchResult;
import com.clarkparsia.stardog.api.search.SearchResults;
import com.clarkparsia.stardog.sesame.TupleQueryResultIteration;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 *     Default implementation of a {@link com.clarkparsia.stardog.api.search.Searcher}. Will produce a new query on every search execution.
 * </p>
 *
 *
 */
public final class DefaultSearcherImpl extends AbstractSearcher {
	private final Connection connection;

	public DefaultSearcherImpl(Connection connection) {
		this.connection = connection;
	}

	@Override
	protected SearchResults _search() throws StardogException {
		try {
			// The search text is escaped before it goes between single quotes; the threshold,
			// limit and offset are appended as they are.
			final String qry =
				"SELECT DISTINCT ?s ?score \n" +
					"WHERE { ?s ?p ?o .\n" +
					"( ?o ?score ) <http://jena.hpl.hp.com/ARQ/property#textMatch> ( '" + escapeLiteral(mQuery) + "' " + mThreshold  + " ) .\n" +
					"}\n" +
					" LIMIT " + mLimit + " OFFSET " + mOffset;

			TupleQueryResult val = connection.query(qry).executeSelect();

			Iteration<SearchResult, QueryEvaluationException> it = Iterations.transform(new TupleQueryResultIteration(val), new Function<BindingSet, SearchResult>() {
				// start numbering results at the original offset
				private int offset = mOffset;

				@Override
				public SearchResult apply(BindingSet bindingSet) {
					// The rank is the current offset, then incremented, so with offset 20 the rows
					// get ranks 20, 21, 22 in order. The casts assume ?s is a resource and ?score
					// is a literal.
					return SearchResult.create(	(Resource) bindingSet.getValue("s"), ((Literal) bindingSet.getValue("score")).doubleValue(), offset++);
				}
			});
			return new SearchResults(mQuery, it, Lists.newArrayList(), mOffset);
		}
		catch (Exception e) {
			// Only failures while building and executing the query land here; a bad cast in apply
			// surfaces later, during iteration.
			throw new StardogException(e);
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted SPARQL string literal.
	 */
	private static String escapeLiteral(String value) {
		// A null value is passed through unchanged.
		if (value == null) {
			return null;
		}

		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
