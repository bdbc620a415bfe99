/*
 * Runs a parsed SPARQL query over an HTTP connection. Each execute method first checks that the
 * connection is still open, then checks that the query's form matches the method. It then passes
 * the query string, base URI, limit, offset and bindings, together with the connection's current
 * transaction id, to the connection's utility object, which does the remote call. explain skips
 * both checks and sends no transaction id.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.impl.AbstractQuery;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;

final class HttpQuery extends AbstractQuery implements Query {

    private final HttpConnection connection;

    HttpQuery(final HttpConnection aConn, final String theQueryString, final String theBaseURI) throws MalformedQueryException {
        super(theQueryString, theBaseURI);
        this.connection = aConn;
    }

    @Override
    public boolean executeAsk() throws StardogException {
        checkOpen();

        if (!isAsk()) {
            throw new StardogException("This is not an ask query, cannot be executed as one");
        }

        // The transaction id is read from the connection on each call, so the query runs in
        // whatever transaction the connection holds at that moment.
        return connection.getUtil().executeAsk(connection.getTransactionId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
    }

    @Override
    public GraphQueryResult executeGraph() throws StardogException {
        checkOpen();

        if (!isGraph()) {
            throw new StardogException("This is not a graph (construct | describe) query, cannot be executed as one.");
        }

        return connection.getUtil().executeGraph(connection.getTransactionId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
    }

    public TupleQueryResult executeSelect() throws StardogException {
        checkOpen();

        if (!isSelect()) {
            throw new StardogException("This is not a select query, cannot be executed as one");
        }

        return connection.getUtil().executeSelect(connection.getTransactionId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
    }

    public String explain() throws StardogException {
        return connection.getUtil().executeExplain(getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
    }

    private void checkOpen() throws StardogException {
        if (!connection.isOpen()) {
            // This is unchecked rather than the declared StardogException, so a caller that
            // catches only StardogException will not catch a closed-connection failure.
            throw new IllegalStateException("Cannot execute query, connection is no longer open");
        }
    }

}
