/*
 * Collects search settings (query string, offset, limit and score threshold) through chained
 * setters, then hands them to the subclass's _search once search has checked that a query string
 * is set. The defaults are offset 0, limit 50 and threshold -1.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.search.SearchResults;
import com.clarkparsia.stardog.api.search.Searcher;
import com.google.common.base.Preconditions;

public abstract class AbstractSearcher implements Searcher {

	protected int mOffset = 0;

	protected int mLimit = 50;

	protected double mThreshold = -1.0;

	protected String mQuery = null;

	protected abstract SearchResults _search() throws StardogException;

	public final SearchResults search() throws StardogException {
		Preconditions.checkNotNull(mQuery, "Must provide a search string");
		
		return _search();
	}

	public Searcher query(final String theQuery) {
		Preconditions.checkNotNull(theQuery, "Search string cannot be null");

		mQuery = theQuery;

		return this;
	}

	public Searcher threshold(final double theThreshold) {
		// Passing -1 leaves the current threshold unchanged, and any other value must be zero or
		// more.
		if (theThreshold != -1.0) {
			Preconditions.checkArgument(theThreshold >= 0.0, "Threshold must be greater than or equal to zero.");

			mThreshold = theThreshold;
		}

		return this;
	}

	public Searcher limit(final int theLimit) {
		Preconditions.checkArgument(theLimit >= 0, "Limit must be greater than or equal to zero.");

		mLimit = theLimit;

		return this;
	}

	public Searcher offset(final int theOffset) {
		Preconditions.checkArgument(theOffset >= 0, "Offset must be greater than or equal to zero.");

		mOffset = theOffset;

		return this;
	}
}
