/*
 * Runs a full-text search over the connected database and prints one tab-separated line per hit,
 * with its index, score and hit value. The optional limit, offset and threshold are applied to the
 * searcher before the query text, and only when the user set them. Results are read from an
 * iteration that is closed in every case. Evaluation errors are rewrapped as StardogException.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.clarkparsia.stardog.api.search.SearchResult;
import com.clarkparsia.stardog.api.search.Searcher;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.SearchCmd;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Implementation of the "search" CLI command</p>
 * 
 */
final class SearchImpl extends StardogConnCmd<SearchCmd> {

	@Inject
	SearchImpl(final PasswordReader reader) {
		super(SearchCmd.class, reader);
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(final SearchCmd cmd, final Connection aConnection) throws StardogException {
		// A null, empty or whitespace-only query is rejected before the search connection is
		// obtained.
		if (cmd.getQuery() == null || cmd.getQuery().trim().equals("")) {
			throw new StardogException(get("search.error.noquery"));
		}

		// The plain connection is viewed as a search connection; the command relies on the
		// database supporting search.
		final Searcher searcher = aConnection.as(SearchConnection.class).search();

		// Each option is applied only when given, so otherwise the searcher keeps its own
		// defaults.
		if (cmd.isLimit()) {
			searcher.limit(cmd.getLimit());
		}

		if (cmd.isOffset()) {
			searcher.offset(cmd.getOffset());
		}

		if (cmd.isThreshold()) {
			searcher.threshold(cmd.getThreshold());
		}

		// The same trimmed text that passed the emptiness check is what gets searched.
		searcher.query(cmd.getQuery().trim());

		final Iteration<SearchResult, QueryEvaluationException> resultIter = searcher.search().iteration();

		try {
			// An empty result prints one message and no header, so the table header appears only
			// when there is at least one hit.
			if (!resultIter.hasNext()) {
				System.out.println(get("search.msg.noresults"));
			}
			else {
				System.out.println(get("search.msg.index") + "\t" + get("search.msg.score") + "\t" + get("search.msg.hit"));
				System.out.println(Strings.repeat("=", 20));

				while (resultIter.hasNext()) {
					final SearchResult r = resultIter.next();

					// Scores go through Numbers.readable for display; the raw score is not
					// printed.
					System.out.println(r.getIndex() + "\t" + Numbers.readable(r.getScore()) + "\t" + r.getHit());
				}
			}
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			// The iteration is closed on success, on an error and on the no-result path. A failed
			// close is also rewrapped, and it replaces any exception already being thrown.
			try {
				resultIter.close();
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
		}
	}
}
