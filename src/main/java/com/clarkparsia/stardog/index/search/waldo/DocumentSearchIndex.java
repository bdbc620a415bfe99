package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.InternalSearchResults;
import com.clarkparsia.stardog.index.search.QuerySuggestion;
import com.clarkparsia.stardog.index.search.SearchIndex;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.SearchableBuilder;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * <p>Document-centric instance of a SearchIndex</p>
 *
 */
public final class DocumentSearchIndex extends AbstractSearchIndex implements SearchIndex {

	/**
	 * Create a new DocumentSearchIndex with the provided implementation of {@code Directory}
	 *
	 * @param theDir the directory where the index files will be stored
	 * @param theLimit
	 */
	DocumentSearchIndex(Directory theDir, SearchLimit theLimit) {
		super(theDir, theLimit);
	}

	/**
	 * Create a new DocumentSearchIndex that is stored completely in memory
	 *
	 * @param theLimit
	 * @return the new search index instance
	 */
	public static DocumentSearchIndex memory(SearchLimit theLimit) {
		// Nothing is written to disk, so the index lives only as long as this instance.
		return new DocumentSearchIndex(new RAMDirectory(), theLimit);
	}

	/**
	 * Create a new DocumentSearchIndex that is stored on disk at the given directory
	 *
	 * @param theDir
	 * @param theLimit
	 * @return the new search index instance
	 * @throws java.io.IOException
	 */
	public static DocumentSearchIndex disk(File theDir, SearchLimit theLimit) throws IOException {
		// Fails with IOException when the directory cannot be opened.
		return new DocumentSearchIndex(FSDirectory.open(theDir), theLimit);
	}

	@Override
	public SearchableBuilder<Integer> searchable() {
		// A builder can be obtained, but building a Searchable from it always throws.
		return new AbstractSearchableBuilder<Integer>(getDirectory()) {
			@Override
			protected Searchable createSearchable(Directory theDir, int theMaxHits, QuerySuggestion theSugg, Predicate<InternalSearchResults> theSuggestionPredicate) {
				// searching is not supported by the document-centric index
				throw new UnsupportedOperationException();
			}
		};
	}
}
