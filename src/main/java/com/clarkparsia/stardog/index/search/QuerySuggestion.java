package com.clarkparsia.stardog.index.search;

import org.apache.lucene.search.Query;

/**
 * An interface for a spellchecker that works on Queries.
 *
 * The intent of this is that it will take in a Query and rewrite the query in some way that would produce good
 *  suggestions.
 *
 * The mutated query should produce different results & suggestion list than the original query. In fact, if the
 *  query was already optimal and no suggestions are available, then this interface should just return the original
 *  query.
 *
 */
public interface QuerySuggestion {

	/**
	 * Return the argument itself when no better query exists. Callers should not count on getting
	 * a new instance.
	 */
	Query suggest(Query theQuery);

}
