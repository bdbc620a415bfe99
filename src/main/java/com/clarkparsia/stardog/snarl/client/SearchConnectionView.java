package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.api.impl.DefaultSearcherImpl;
import com.clarkparsia.stardog.api.impl.SearchConnectionImpl;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.google.common.base.Suppliers;

/**
 * Provides the search view of a SNARL connection.
 */
final class SearchConnectionView implements ConnectionView<SNARLConnection, SearchConnection> {

	@Override
	public SearchConnection as(final SNARLConnection theConnection) {
		// The supplier always hands back the one searcher built here for this view.
		return new SearchConnectionImpl(theConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theConnection)));
	}

	@Override
	public boolean canView(final Connection theConnection, final Class<? extends Connection> theView) {
		// True only for a SNARLConnection when the requested class is SearchConnection or a
		// supertype.
		return SNARLConnection.class.isInstance(theConnection) && theView.isAssignableFrom(SearchConnection.class);
	}
}
