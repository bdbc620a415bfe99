package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.InternalSearchResult;
import com.clarkparsia.stardog.index.search.InternalSearchResults;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Each predicate decides whether results are poor enough to offer a suggestion. True means
 * suggest.
 */
final class SuggestionPredicates {

	private SuggestionPredicates() {
	}

	public static final Predicate<InternalSearchResults> DEFAULT_MIN_HITS = minHits(5);

	public static final Predicate<InternalSearchResults> DEFAULT_MIN_SCORE = minScore(0.25f);

	/**
	 * Suggests when there are fewer than 5 hits or the top hit scores below 0.25. For example, 10
	 * hits with a top score of 0.1 still suggests.
	 */
	public static final Predicate<InternalSearchResults> DEFAULT = Predicates.or(DEFAULT_MIN_HITS, DEFAULT_MIN_SCORE);

	public static final Predicate<InternalSearchResults> NEVER = Predicates.alwaysFalse();

	public static final Predicate<InternalSearchResults> ALWAYS = Predicates.alwaysTrue();

	/**
	 * Predicate which is satisfied when search results contain less than {@code min} hits.
	 * I.e. when a query returns less than {@code min} hits then a suggestion is needed.
	 *
	 * @param min minimum number of hits to stop suggesting further
	 * @param <T> unused type parameter
	 * @return configured predicate
	 */
	public static final <T> Predicate<InternalSearchResults> minHits(final int min) {
		return new Predicate<InternalSearchResults>() {
			@Override
			public boolean apply(InternalSearchResults hits) {
				// Uses strict less-than. With min 5, exactly 5 hits no longer suggests.
				return hits.size() < min;
			}
		};
	}

	/**
	 * Predicate which is satisfied when there are no search results or the first search result scores less than
	 * the configured min.
	 *
	 * @param min minimum score to stop suggesting further
	 * @return configured predicate
	 */
	public static Predicate<InternalSearchResults> minScore(final float min) {
		return new Predicate<InternalSearchResults>() {
			@Override
			public boolean apply(InternalSearchResults hits) {
				// Only the first result's score is read, so this relies on results being ordered
				// best first. The empty check keeps next() from running on an empty iterator.
				return hits.isEmpty() || hits.iterator().next().getScore() < min;
			}
		};
	}

	/**
	 * An aggregate predicate that is satisfied when at least one of the individual predicates is satisfied.
	 *
	 * @param hits  minimum number of hits to stop suggesting further
	 * @param score min score to stop suggesting further
	 * @return configured predicate
	 */
	public static Predicate<InternalSearchResults> minHitsOrScore(final int hits, final float score) {
		return Predicates.<InternalSearchResults>or(minHits(hits), minScore(score));
	}
}
