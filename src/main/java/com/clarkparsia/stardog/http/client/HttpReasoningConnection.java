package com.clarkparsia.stardog.http.client;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.impl.DelegatingConnection;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * Decorator over a HTTP based reasoner which provides reasoning specific methods
 */
final class HttpReasoningConnection extends DelegatingConnection implements ReasoningConnection {

    /**
     * Lazily created duplicate of the underlying HTTP connection
     */
    private Connection baseConnection;

	/**
	 * Creates a new HttpReasoningConnection which decorates the given connection and calls methods on it to perform reasoning
	 * @param c a HttpConnection
	 */
    public HttpReasoningConnection(final HttpConnection c) {
        super(c);
    }

    public Connection getBaseConnection() throws StardogException {

        // A closed duplicate is replaced with a fresh one, so a closed base connection is never
        // handed out.
        if (baseConnection == null || !baseConnection.isOpen()) {
            baseConnection = getHttpConnection().duplicate();
        }

        return baseConnection;
    }

    protected HttpConnection getHttpConnection() {
        return (HttpConnection) super.getConnection();
    }

    @Override
    public Set<Expression> explain(Expression ex) throws StardogException {
        // Explanation runs under the wrapped connection's current transaction id, which is null
        // outside a transaction.
        return getHttpConnection().getUtil().executeExplainInference(getHttpConnection().getTransactionId(), ex);
    }

    @Override
    public Set<Expression> explain(Statement stmt) throws StardogException {
        return explain(ExpressionFactory.fromGraph(Graphs.newGraph(stmt)));
    }

    /**
     * Returns true if at least one valid model exists for the schema bound to the given IRI, {@code iri}.
     *
     * @param iri the IRI bound to the schema
     * @return true iff the schema bound by {@code iri} is satisfiable
     * @throws StardogException on error getting schema
     */
    public boolean isSatisfiable(final URI iri) throws StardogException {
        final String q = ReasoningUtils.getSatisfiabilityQuery(iri);

        // The ASK result is negated: this reports satisfiable exactly when the query answers
        // false.
        return !query(q).executeAsk();
    }

    /**
     * Returns whether or not the database is consistent with respect to all of its contexts.
     * @return true if the data is consistent
     * @throws StardogException on error performing the consistency check
     */
    public boolean isConsistent() throws StardogException {
        // ContextSets.ALL makes the check cover every context.
        return isConsistent(ContextSets.ALL);
    }

    /**
     * Returns whether or not the database is consistent with respect to the data in the given
     * {@code contexts}.
     * @param contexts the named graphs against which the consistency check will be performed
     * @return true if the data is consistent
     * @throws StardogException on error performing the consistency check
     */
    public boolean isConsistent(final Collection<URI> contexts) throws StardogException {
        return getHttpConnection().getUtil().executeConsistencyCheck(contexts);
    }

    @Override
    public void close() throws StardogException {
        // The wrapped connection is closed first; the duplicate is a separate connection and needs
        // its own close.
        super.close();

        if (baseConnection != null && baseConnection.isOpen()) {
            baseConnection.close();
        }
    }

    @Override
    protected Connection getConnection() {
        // Returns the same object as getHttpConnection, typed as a plain Connection.
        return getHttpConnection();
    }
}
