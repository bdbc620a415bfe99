/*
 * Lets an HttpConnection be viewed as a ReasoningConnection by wrapping it in
 * HttpReasoningConnection.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;

/**
 * ConnectionView for the HTTP implementation to get a ReasoningConnection
 */
final class ReasoningConnectionView implements ConnectionView<HttpConnection, ReasoningConnection> {
    @Override
    public ReasoningConnection as(final HttpConnection connection) {
        return new HttpReasoningConnection(connection);
    }

    @Override
    public boolean canView(final Connection connection, final Class<? extends Connection> view) {
        // Requires the "reasoning" property to be set to something other than NONE (compared
        // ignoring case; a missing property counts as NONE), and the requested type to be
        // ReasoningConnection or a supertype of it.
        return HttpConnection.class.isInstance(connection) &&
               !((HttpConnection) connection).getProperties().getProperty("reasoning", "NONE").equalsIgnoreCase("NONE") &&
                view.isAssignableFrom(ReasoningConnection.class);
    }
}
