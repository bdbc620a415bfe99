package com.clarkparsia.stardog.index.search;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * Configures a Searchable through chained calls that each return the builder. The spelling index
 * can be given as a File, as a Lucene Directory or with no argument, and build may throw
 * IllegalArgumentException or IOException.
 */
public interface SearchableBuilder<T> {

    public SearchableBuilder<T> spellingIndex(File spellingIndexDir) throws IOException;

    public SearchableBuilder<T> spellingIndex() throws IOException;

    public SearchableBuilder<T> spellingIndex(Directory spellingDir) throws IOException;

    public SearchableBuilder<T> spellingSuggestion(final QuerySuggestion suggestion) throws IOException;

    public SearchableBuilder<T> maxHits(int maxHits);

    public SearchableBuilder<T> minSuggestionHits(final int hits);

    public SearchableBuilder<T> minSuggestionScore(final float score);

    /**
     * The predicate receives the InternalSearchResults of a search, the same type that holds
     * suggestions.
     */
    public SearchableBuilder<T> suggestionPredicate(Predicate<InternalSearchResults> suggestionPredicate);

    public Searchable build() throws IllegalArgumentException, IOException;
}
