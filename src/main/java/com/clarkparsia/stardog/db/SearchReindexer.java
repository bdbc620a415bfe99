package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingUtils;
import com.clarkparsia.stardog.index.search.SearchException;

/**
 * <p>Rebuilds the search index of a database from its data.</p>
 */
final class SearchReindexer {

	private SearchReindexer() {
	}

	/**
	 * Indexes the whole database into its search index in one search transaction, then marks the
	 * search index CLEAN. The database must have a search index.
	 */
	static void reindex(final DatabaseImpl theDb) throws SearchException, IndexingException {
		IndexingUtils.index(theDb.getSearchIndex(), theDb.getIndex(), theDb.getIndexingStrategy());

		theDb.getSearchIndexState().setState(SearchIndexValidState.CLEAN);
	}
}
