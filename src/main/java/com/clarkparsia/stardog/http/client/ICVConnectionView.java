/*
 * Lets a generic connection be viewed as an ICV connection. canView accepts only HTTP connections,
 * and only when the requested class is ICVConnection or a supertype of it. as then wraps the HTTP
 * connection in a new ICVHttpConnection.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.icv.api.ICVConnection;

final class ICVConnectionView implements ConnectionView<HttpConnection, ICVConnection> {
    public ICVConnection as(final HttpConnection theClient) throws StardogException {
        return new ICVHttpConnection(theClient);
    }

    public boolean canView(final Connection theConnection, final Class<? extends Connection> theClass) {
        return HttpConnection.class.isInstance(theConnection) && theClass.isAssignableFrom(ICVConnection.class);
    }
}
