/*
 * Collects search settings for an index directory through chained setters, each returning the same
 * builder, and turns them into a Searchable in build(). build() checks that suggestion thresholds
 * or a predicate are only given together with a query suggestion, derives a suggestion predicate
 * from the thresholds when none was set, and hands the result to the subclass's createSearchable.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.InternalSearchResults;
import com.clarkparsia.stardog.index.search.QuerySuggestion;
import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.index.search.SearchableBuilder;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

abstract class AbstractSearchableBuilder<T> implements SearchableBuilder<T> {
	private Directory directory;

	private QuerySuggestion suggestion;

	private int maxHits = 100;

	private Predicate<InternalSearchResults> suggestionPredicate;

	/**
	 * Integer.MIN_VALUE and negative infinity mean unset, since build() treats any negative
	 * threshold as not given.
	 */
	private int minSuggestionHits = Integer.MIN_VALUE;
	private float minSuggestionScore = Float.NEGATIVE_INFINITY;

	AbstractSearchableBuilder(Directory directory) {
		this.directory = directory;
	}

	@Override
	public SearchableBuilder<T> spellingIndex(File directory) throws IOException {
		return spellingIndex(FSDirectory.open(directory));
	}

	/**
	 * Uses the search index's own directory as the spelling directory too.
	 */
	@Override
	public SearchableBuilder<T> spellingIndex() throws IOException {
		return spellingIndex(directory);
	}

	/**
	 * Replaces any suggestion set earlier, and spellingSuggestion replaces this one, so the last
	 * call wins.
	 */
	@Override
	public SearchableBuilder<T> spellingIndex(Directory spellingDirectory) throws IOException {
		suggestion = SpellCheckQuerySuggestion.build(directory, spellingDirectory, "rdf", "text");
		return this;
	}

	@Override
	public SearchableBuilder<T> spellingSuggestion(QuerySuggestion suggestion) throws IOException {
		this.suggestion = suggestion;
		return this;
	}

	@Override
	public SearchableBuilder<T> maxHits(int maxHits) {
		this.maxHits = maxHits;
		return this;
	}

	@Override
	public SearchableBuilder<T> minSuggestionHits(int minSuggestionHits) {
		this.minSuggestionHits = minSuggestionHits;
		return this;
	}

	@Override
	public SearchableBuilder<T> minSuggestionScore(float minSuggestionScore) {
		this.minSuggestionScore = minSuggestionScore;
		return this;
	}

	@Override
	public SearchableBuilder<T> suggestionPredicate(Predicate<InternalSearchResults> suggestionPredicate) {
		this.suggestionPredicate = suggestionPredicate;
		return this;
	}

	/**
	 * An explicit predicate wins over the thresholds. Otherwise hits 5 with score unset gives
	 * minHits(5), hits unset with score 0.3 gives minScore(0.3), both at least 0 gives
	 * minHitsOrScore, and neither gives DEFAULT.
	 */
	@Override
	public Searchable build() throws IllegalArgumentException, IOException {
		if (suggestion != null) {
			if (suggestionPredicate == null) {
				if (minSuggestionHits >= 0) {
					if (minSuggestionScore >= 0) {
						// The derived predicate is stored in the field, so a later build() on this
						// builder treats it as explicitly set and ignores changed thresholds.
						suggestionPredicate = SuggestionPredicates.minHitsOrScore(minSuggestionHits, minSuggestionScore);
					}
					else {
						suggestionPredicate = SuggestionPredicates.minHits(minSuggestionHits);
					}
				}
				else {
					if (minSuggestionScore >= 0) {
						suggestionPredicate = SuggestionPredicates.minScore(minSuggestionScore);
					}
					else {
						suggestionPredicate = SuggestionPredicates.DEFAULT;
					}
				}
			}
		}
		else if (minSuggestionHits >= 0 || minSuggestionScore >= 0 || suggestionPredicate != null) {
			// Without a suggestion, a threshold of 0 or more or any predicate is rejected, while
			// negative thresholds pass.
			throw new IllegalArgumentException("Suggestion predicates cannot be defined without a spelling index");
		}
		return createSearchable(directory, maxHits, suggestion, suggestionPredicate);
	}

	protected abstract Searchable createSearchable(Directory directory,
			int maxHits,
			QuerySuggestion suggestion,
			Predicate<InternalSearchResults> suggestionPredicate);
}
