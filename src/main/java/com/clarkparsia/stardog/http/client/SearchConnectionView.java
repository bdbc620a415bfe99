/*
 * Lets an HTTP connection be viewed as a search connection, under the same type test used for the
 * other connection views. as wraps the connection together with a supplier built by
 * Suppliers.ofInstance, so each view reuses the one DefaultSearcherImpl created for it, while
 * every call of as creates a fresh one.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.api.impl.DefaultSearcherImpl;
import com.clarkparsia.stardog.api.impl.SearchConnectionImpl;
import com.clarkparsia.stardog.api.search.SearchConnection;
import com.google.common.base.Suppliers;

final class SearchConnectionView implements ConnectionView<HttpConnection, SearchConnection> {

    public SearchConnection as(final HttpConnection theConnection) {
        return new SearchConnectionImpl(theConnection, Suppliers.ofInstance(new DefaultSearcherImpl(theConnection)));
    }

    public boolean canView(final Connection theConnection, final Class<? extends Connection> theClass) {
        return HttpConnection.class.isInstance(theConnection) && theClass.isAssignableFrom(SearchConnection.class);
    }
}
