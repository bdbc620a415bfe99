/*
 * Implements the Connection API over HTTP by handing every server call to a HttpClientAPIUtil.
 * Adders, removers and queries are built on this connection, and the pending changes they leave
 * are turned into util calls by applyChanges, each tagged with the current transaction id. begin
 * gets that id from the server, commit sends queued changes and then commits, and rollback and
 * close discard it. close rolls back any open transaction, then shuts the util down and logs out
 * the DBMS handle that namespaces() creates on first use.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionViews;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.Remover;
import com.clarkparsia.stardog.api.impl.AbstractConnection;
import com.clarkparsia.stardog.api.impl.AdderImpl;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.api.impl.DatabaseNamespaces;
import com.clarkparsia.stardog.api.impl.GetterImpl;
import com.clarkparsia.stardog.api.impl.RemoverImpl;
import com.clarkparsia.stardog.rdf.StatementSource;

import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.openrdf.model.Resource;
import org.openrdf.query.MalformedQueryException;

/**
 * <p>HTTP based implementation of the {@link com.clarkparsia.stardog.api.Connection} API.</p>
 *
 */
@SuppressWarnings({"deprecation"})
final class HttpConnection extends AbstractConnection implements Connection {

	// Holds the server URL, credentials and properties; every request goes through it, and once it
	// is shut down isOpen reports false.
	private final HttpClientAPIUtil util;
    // Set by begin and cleared by commit or rollback, so it is null outside a transaction; it is
    // passed as-is to size and to every append and clear call.
    private UUID transactionId;
    // Created lazily by the first namespaces() call through util.login, then reused until close
    // logs it out.
    private StardogDBMS dbms;

    // Builds the util from the raw URL, credentials and properties; the driver calls this after
    // removing the credentials from the properties.
    HttpConnection(final ConnectionViews views, final URL serverURL, final String username, final String password, final Properties properties) {
        this(views, new HttpClientAPIUtil(serverURL, username, password, properties));
    }

    HttpConnection(final ConnectionViews views, final HttpClientAPIUtil util) {
        super(views);

        this.util = util;
    }

    // Builds a new connection over util.withoutReasoning() with the same views; the reasoning
    // connection uses this for its base connection.
    HttpConnection duplicate() throws StardogException {
        return new HttpConnection(mConnectionViews, util.withoutReasoning());
    }

    Properties getProperties() {
        return util.getProperties();
    }

    HttpClientAPIUtil getUtil() {
        return util;
    }

    UUID getTransactionId() {
        return transactionId;
    }

    void goHome() throws StardogException {
        util.home();
    }

	@Override
    public Adder add() throws StardogException {
		// Both adder and remover refuse to be created on a closed connection.
		assertOpen();

		return new AdderImpl(this);
	}

	@Override
    public Remover remove() throws StardogException {
		assertOpen();

		return new RemoverImpl(this);
	}

    // Public and returns the concrete GetterImpl; get() delegates here, so both paths check that
    // the connection is open.
    public GetterImpl newGetter() throws StardogException {
		assertOpen();
		return new GetterImpl(this);
	}

	@Override
    public Getter get() throws StardogException {
		return newGetter();
	}

    @Override
    public Query query(final String query) throws StardogException {
        // Queries without an explicit base URI resolve relative IRIs against this fixed URI.
        return query(query, "http://api.base.example"); //$NON-NLS-1$
    }

    /**
     * Returns a new Query which can be executed and iterated over its results on this Connection.
     * @param query the SPARQL query
     * @param baseURI the base URI
     * @return {@code Query} instance
     * @throws StardogException on error creating the {@code Query} instance
     */
    public Query query(final String query, final String baseURI) throws StardogException {
        assertOpen();

        // Queued changes are sent first, so the query sees changes made earlier on this
        // connection.
        pushOutstanding();

        try {
            return new HttpQuery(this, query, baseURI);
        }
        catch (MalformedQueryException e) {
            // A syntax error in the query text surfaces as a StardogException that wraps the
            // parser error.
            throw new StardogException(e);
        }
    }

	@Override
    public long size() throws StardogException {
		assertOpen();

		// In a transaction its pending changes are sent first, and the size is the transaction's.
		pushOutstanding();

		return util.size(transactionId);
	}

    @Override
    public void begin() throws StardogException {
        super.begin();

        if (util != null) {
            transactionId = util.beginTransaction();
        }
    }

    @Override
    public void rollback() throws StardogException {
        super.rollback();

        // The server is only contacted when a transaction id exists; clearing it afterwards makes
        // a second rollback a no-op on the server.
        if (util != null && transactionId != null) {
           util.rollbackTransaction(transactionId);
           transactionId = null;
        }
    }

    @Override
    public void commit() throws StardogException {
        super.commit();

        // Runs after the base commit step but before the server commit, so queued changes land
        // inside the transaction they belong to.
        pushOutstanding();

        if (util != null) {
            util.commitTransaction(transactionId);
            transactionId = null;
        }
    }

    @Override
    protected void cleanupPendingChanges() {
        // Statement sources may hold open streams, so each one is closed before the pending list
        // is dropped; a failure is only logged, so the remaining sources still close and the base
        // cleanup still runs.
        for (Change c : mPendingChanges) {
            if (c.getChange() instanceof StatementSource) {
                try {
                    ((StatementSource<?>) c.getChange()).close();
                }
                catch (Exception e) {
                    LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
                }
            }
        }

        super.cleanupPendingChanges();
    }

    @Override
    protected void applyChanges(List<Change<?>> changes) throws StardogException {
        // Add changes take a Query or a StatementSource; remove changes also accept a Resource
        // (that context is cleared), Boolean true (everything is cleared) and null (the default
        // context is cleared). Any other value, including Boolean false, reaches a
        // RuntimeException.
        for (final Change<?> c : changes) {
            if (c.isAdd()) {
                if (c.getChange() instanceof Query) {
                    // The query is executed now, when changes are sent, so the statements added or
                    // removed are whatever the query returns at that moment.
                    final Query q = (Query) c.getChange();
                    util.appendAdd(transactionId, q.executeGraph());
                }
                else if (c.getChange() instanceof StatementSource) {
                    util.appendAdd(transactionId, (StatementSource<?>) c.getChange());
                }
                else {
                    throw new RuntimeException("Unidentified change type"); //$NON-NLS-1$
                }
            }
            else {
                if (c.getChange() instanceof Query) {
                    final Query q = ((Query) c.getChange());
                    util.appendRemove(transactionId, q.executeGraph());
                }
                else if (c.getChange() instanceof StatementSource) {
                    util.appendRemove(transactionId, (StatementSource<?>) c.getChange());
                }
                else if (c.getChange() instanceof Resource) {
                    util.clearContext(transactionId, (Resource) c.getChange());
                }
                else if (c.getChange() instanceof Boolean && (Boolean)c.getChange()) {
                    if ((Boolean)c.getChange()) {
                        util.clear(transactionId);
                    }
                }
                else if (c.getChange() == null) {
                    // need to clear the default context
                    util.clearContext(transactionId, null);
                }
                else {
                    throw new RuntimeException("Unidentifed change type"); //$NON-NLS-1$
                }
            }
        }
    }

	@Override
    public void close() throws StardogException {
        // The rollback goes through util, so it must happen before util.shutdown().
        try {
            if (isInTransaction()) {
                // if we are in a transaction, we should rollback before we close.
                // this may incur a round trip to the server, but its the best we can do.
                rollback();
            }
        }
        finally {
            // Runs even if the rollback throws, so the util is shut down and the DBMS handle is
            // logged out either way.
            util.shutdown();

            if (dbms != null) {
                dbms.logout();
                dbms = null;
            }

            super.close();
        }
	}

	@Override
    public boolean isOpen() throws StardogException {
		// Reports closed once the util is shut down, even if the base class still counts the
		// connection as open.
		return !util.isShutdown() && super.isOpen();
	}

    @Override
    public Namespaces namespaces() throws StardogException {
        if (null == dbms) {
            dbms = util.login();
        }

        // The database name comes from the "kb" connection property.
        return new DatabaseNamespaces(dbms, getProperties().getProperty("kb"));
    }
}
