/*
 * Search index over a Lucene directory, with shared behaviour from AbstractSearchIndex and
 * factories for a memory-backed or a given directory.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.InternalSearchResults;
import com.clarkparsia.stardog.index.search.QuerySuggestion;
import com.clarkparsia.stardog.index.search.SearchIndex;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.SearchableBuilder;
import com.google.common.base.Predicate;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

final class SearchIndexImpl extends AbstractSearchIndex implements SearchIndex {

	SearchIndexImpl(Directory directory,
					SearchLimit limit) {
		super(directory, limit);
	}

	/**
	 * A RAMDirectory lives in the heap, so the index lasts only as long as the process.
	 */
	public static SearchIndexImpl inMemory(SearchLimit limit) {
		return new SearchIndexImpl(new RAMDirectory(), limit);
	}

	public static SearchIndexImpl forDirectory(Directory directory, SearchLimit limit) throws IOException {
		return new SearchIndexImpl(directory, limit);
	}

	@Override
	public SearchableBuilder<Integer> searchable() {
		// The builder is bound to this index's directory, which also serves as the default
		// spelling directory, and its build() runs the suggestion checks before createSearchable.
		return new AbstractSearchableBuilder<Integer>(getDirectory()) {
			@Override
			protected Searchable createSearchable(Directory directory, int maxHits, QuerySuggestion suggestion, Predicate<InternalSearchResults> suggestionPredicate) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
