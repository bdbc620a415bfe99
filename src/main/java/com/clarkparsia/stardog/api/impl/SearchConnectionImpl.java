/*
 * Adds text search to an existing connection. All connection calls go to the delegate, and search
 * returns whatever searcher the given Supplier produces.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.clarkparsia.stardog.api.search.Searcher;
import com.google.common.base.Supplier;

/**
 * <p>
 *     Implementation of a {@link com.clarkparsia.stardog.api.search.SearchConnection}.
 * </p>
 *
 *
 */
public final class SearchConnectionImpl extends DelegatingConnection implements SearchConnection {
	private final Supplier<Searcher> searcherSupplier;

	public SearchConnectionImpl(final Connection delegate, final Supplier<Searcher> searcherSupplier) {
		super(delegate);
		this.searcherSupplier = searcherSupplier;
	}

	public Searcher search() throws StardogException{
		// The supplier is asked again on each call, so whether searchers are fresh or shared
		// depends on the supplier, not on this class.
		return searcherSupplier.get();
	}
}
