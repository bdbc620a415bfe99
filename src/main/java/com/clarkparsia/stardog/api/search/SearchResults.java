package com.clarkparsia.stardog.api.search;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.SupportsIteration;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>POJO class representing the results of a search over the contents of a database</p>
 * 
 */
public final class SearchResults implements SupportsIteration<SearchResult, QueryEvaluationException> {

	//the string originally queried
	private String searchString;
	//the actual results of the search
	private Iteration<SearchResult, QueryEvaluationException> results;
	//the suggestions to use in case there are no results
	private List<String> suggestions;
	//the offset of the results
	private int offset;

	/**
	 * Results and suggestions must be non-null or a NullPointerException is thrown; the search
	 * string may be null. The offset is stored as given.
	 */
	public SearchResults(final String theSearchString,
						 Iteration<SearchResult, QueryEvaluationException> theResults,
						 final List<String> theSuggestions,
						 int theOffset) {
		Preconditions.checkNotNull(theResults, "Search results cannot be null");
		Preconditions.checkNotNull(theSuggestions, "Search suggestions cannot be null");

		searchString = theSearchString;
		results = theResults;
		suggestions = theSuggestions;
		offset = theOffset;
	}

	/**
	 * <p>Return the current offset into the actual complete search results which are being iterated by this
	 * iterator.</p>
	 *
	 * @return the offset of the current result
	 */
	public int getOffset() {
		return offset;
	}


	/**
	 * <p>Return the string which was queried</p>
	 * 
	 * @return the search string
	 */
	public String getSearchString() {
		return searchString;
	}


	/**
	 * Returns the same iteration object on every call, so all callers share one cursor; results
	 * consumed by one caller are gone for the others.
	 */
	public Iteration<SearchResult, QueryEvaluationException> iteration() {
		return results;
	}
}
