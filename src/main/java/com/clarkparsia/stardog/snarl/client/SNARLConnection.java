/*
 * Manages one client session with a SNARL server, embedded or remote. The server-side session
 * state lives in a connection context that every client call receives; begin, rollback and commit
 * each replace it with the context the client returns. Data changes queued through the adders and
 * removers come back in applyChanges, which wraps them in their own transaction when auto-commit
 * is on and no transaction is open. Queries are parsed locally first and then sent to the server
 * with the context current at creation time. Namespace operations go through a separate DBMS
 * login, which is made on first use and ended in close.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.Contexts;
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
import com.clarkparsia.stardog.api.impl.AbstractQuery;
import com.clarkparsia.stardog.api.impl.AdderImpl;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.api.impl.ChangeType;
import com.clarkparsia.stardog.api.impl.DatabaseNamespaces;
import com.clarkparsia.stardog.api.impl.GetterImpl;
import com.clarkparsia.stardog.api.impl.RemoverImpl;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.sesame.GraphQueryResultIteration;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedQuery;

/**
 * <p>
 * The SNARL implementation of {@link Connection}.
 * </p>
 */
public final class SNARLConnection extends AbstractConnection implements Connection {
	/**
	 * The same client is passed on to every connection that withoutReasoning builds, so closing any
	 * of them calls close on the client they all share.
	 */
	private final SNARLClient client;
	/**
	 * Not final: begin, rollback, commit and a refused commit each swap in a new context, and
	 * every later client call sends whatever value is held here at that moment.
	 */
	private SNARL.ConnectionContext context;
	private final String serverURL;
	/**
	 * Null until namespaces is first called; close logs it out only if it was created.
	 */
	private StardogDBMS dbms;

	/**
	 * Package-private: built by SNARLDriver.connect and by withoutReasoning, which reuses the same
	 * client and views.
	 */
	SNARLConnection(final String theServerURL, final ConnectionViews connectionViews, final SNARLClient theClient, final SNARL.ConnectionContext theConnectionContext) throws StardogException {
		super(connectionViews);
		client = theClient;
		context = theConnectionContext;
		serverURL = theServerURL;
	}

	@Override
	public boolean isEmbbeddedConnection() {
		return client.isEmbeddedClient();
	}

	/**
	 * Returns a new connection on the same client whose context has the reasoning property removed and reasoning disabled.
	 */
	SNARLConnection withoutReasoning() throws StardogException {
		 // The raw map makes a round trip: server properties become Java strings, one key is
		 // dropped, and the result is converted back. For example, props {reasoning, timeout}
		 // leave {timeout}, and the reasoning flag is set to false as well, so both ways of asking
		 // for reasoning are turned off.
		 Map properties =  Converters.ToJava.toStringMap(context.getProps());

		 properties.remove("reasoning");

		 SNARL.ConnectionContext newContext = SNARL.ConnectionContext.newBuilder(context).setProps(Converters.ToJava.toStringMap(properties)).setReasoning(false).build();

		 return new SNARLConnection(serverURL, mConnectionViews, client, newContext);
	}

	public String getServerURL() throws StardogException {
		return serverURL;
	}

	/**
	 * @return the client
	 */
	public SNARLClient getClient() {
		return client;
	}

	/**
	 * @return the connectionContext
	 */
	public SNARL.ConnectionContext getContext() {
		return context;
	}

	/**
	 * {@inheritDoc}
	 */
	public Namespaces namespaces() throws StardogException {
		// The first call logs in with the username and password carried in the context's auth
		// token; later calls reuse the same DBMS session.
		if (dbms == null){
			SNARL.AuthToken auth = context.getAuth();
			dbms = StardogDBMS.toServer(serverURL).credentials(auth.getUsername(), Converters.ToJava.toCharArray(auth.getPassword())).login();
		}

		return new DatabaseNamespaces(dbms, context.getIndex());
	}

	/**
	 * {@inheritDoc}
	 */
	public Adder add() throws StardogException {
		assertOpen();

		return new AdderImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public Remover remove() throws StardogException {
		assertOpen();

		return new RemoverImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public Getter get() throws StardogException {
		assertOpen();

		return new GetterImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public Query query(final String theQuery) throws StardogException {
		// Delegates with a fixed default base URI, so relative IRIs in the query still resolve.
		return query(theQuery, "http://api.stardog.com");
	}

	/**
	 * {@inheritDoc}
	 */
	public Query query(final String theQuery, final String theBaseURI) throws StardogException {
		assertOpen();

		try {
			pushOutstanding();

			// Parsing happens on the client, so a malformed query fails here, wrapped in
			// StardogException, before any query object exists; the parsed form is kept with the
			// query.
			ParsedQuery aQuery = getParser().parseQuery(theQuery, theBaseURI);

			// The query keeps the context it is given, so a query created before begin still runs
			// with the earlier context.
			return new SNARLQuery(this, client, context, theQuery, theBaseURI, aQuery);
		}
		catch (MalformedQueryException te) {
			throw new StardogException(te);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void begin() throws StardogException {
		// The base class runs its own state checks first, so the server is asked to begin only
		// once they pass.
		super.begin();

		context = client.begin(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback() throws StardogException {
		super.rollback();

		context = client.rollback(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public void commit() throws StardogException {
		super.commit();

		try {
			context = client.commit(context);
		}
		catch (StardogException e) {
			// a refused commit ends the transaction on the server as well
			context = context.toBuilder().clearTx().build();
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpen() throws StardogException {
		// The client is shared with connections made by withoutReasoning, so closing any of them
		// makes this one report closed as well.
		return super.isOpen() && !client.isClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws StardogException {
		// The client is closed before the DBMS logout, and the finally block marks this connection
		// closed even when either step throws.
		try {
			client.close();

			if (dbms != null) {
				dbms.logout();
			}
		}
		finally {
			super.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void applyChanges(final List<Change<?>> theChanges) throws StardogException {
		// True only when this call opened the transaction itself, so it commits only what it began
		// and leaves a caller's open transaction alone.
		boolean aAutoCommit = false;

		if (isAutoCommit() && !isInTransaction()) {
			aAutoCommit = true;

			begin();
		}

		for (Change<?> aChange : theChanges) {
			final ChangeType aType;

			// A change that is neither an add nor a remove is rejected before its payload is
			// looked at.
			if (aChange.isAdd()) {
				aType = ChangeType.Add;
			}
			else if (aChange.isRemove()) {
				aType = ChangeType.Remove;
			}
			else {
				throw new IllegalArgumentException();
			}

			final Object aChangeObj = aChange.getChange();

			// The payload type picks the server call: a query or statement source is added or
			// removed statement by statement, a Resource clears that named context, Boolean true
			// clears everything, and null on a remove clears the default context.
			if (aChangeObj instanceof Query) {
				Query q = (Query) aChangeObj;

				applyStatements(toStatementSource(q), aType);
			}
			else if (aChangeObj instanceof StatementSource) {
				applyStatements((StatementSource<Exception>) aChangeObj, aType);
			}
			else if (aChangeObj instanceof Resource) {
				client.removeContext(context, (Resource) aChangeObj);
			}
			else if (aChangeObj instanceof Boolean && (Boolean) aChangeObj) {
				client.removeAll(context);
			}
			else if ((aChangeObj == null) && aChange.isRemove()) {
				client.removeContext(context, Contexts.DEFAULT);
			}
			else {
				throw new IllegalArgumentException();
			}
		}

		if (aAutoCommit) {
			commit();
		}
	}

	private StatementSource<Exception> toStatementSource(final Query theQuery) throws StardogException {
		// The statements are taken before the change is sent: on the embedded server the source
		// is read on the server side while the change is being delivered through the same client.
		try {
			return StatementSources.copyOf(new QueryStatementSource(theQuery));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * The client reports failure by returning false rather than throwing, and that is turned into
	 * a StardogException here.
	 */
	private void applyStatements(final StatementSource<Exception> theSource, final ChangeType theType) throws StardogException {
		switch (theType) {
		case Add:
			if (!client.add(context, theSource)) {
				throw new StardogException("Adding data to connection failed for unspecified reasons, see server logs");
			}
			break;
		case Remove:
			if (!client.remove(context, theSource)){
				throw new StardogException("Removing data to connection failed for unspecified reasons, see server logs");
			}
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long size() throws StardogException {
		// as for a query, the server counts the changes of the transaction
		pushOutstanding();

		return client.size(context);
	}

	/**
	 * Each statements call runs the graph query again through executeGraph; copyOf in
	 * toStatementSource is what reads it.
	 */
	private static class QueryStatementSource implements StatementSource<Exception> {
		private final Query query;

		public QueryStatementSource(Query q) {
			query = q;
		}

		@Override
		public StatementIteration<Exception> statements() throws Exception {
			// FIXME: should not use sesame-wrapping iterations here, but instead should use something that can forward the exceptions
			return (StatementIteration<Exception>) (StatementIteration) new GraphQueryResultIteration(query.executeGraph());
		}

		@Override
		public Resource getContext() {
			// FIXME: not sure what this method is for or what to return here
			return null;
		}

		@Override
		public void close() throws Exception {
			// no-op... only care about the query object
		}
	}

	/**
	 * Binds a parsed query to the connection, client and context it was created with; each execute
	 * method checks that the connection is open and that the query has the matching form before
	 * calling the server.
	 */
	private final static class SNARLQuery extends AbstractQuery {
		private final Connection connection;
		private final SNARLClient client;
		private final SNARL.ConnectionContext context;

		public SNARLQuery(final Connection theConnection, final SNARLClient theClient, final SNARL.ConnectionContext theContext, String theQueryStr, String theBaseURI, ParsedQuery theSPARQLQuery) {
			super(theQueryStr, theBaseURI, theSPARQLQuery);

			context = theContext;
			connection = theConnection;
			client = theClient;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean executeAsk() throws StardogException {
			checkOpen();

			if (!isAsk()) {
				throw new StardogException("This is not an ask query, cannot be executed as one");
			}
			
			// Limit, offset and bindings set on the query are sent with the text and base URI, so
			// they are applied by the server.
			return client.ask(context, getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
		}

		/**
		 * {@inheritDoc}
		 */
		public GraphQueryResult executeGraph() throws StardogException {
			checkOpen();

			if (!isGraph()) {
				throw new StardogException("This is not a graph (construct | describe) query, cannot be executed as one.");
			}
			
			return client.graphQuery(context, getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
		}

		/**
		 * {@inheritDoc}
		 */
		public TupleQueryResult executeSelect() throws StardogException {
			checkOpen();

			if (!isSelect()) {
				throw new StardogException("This is not a select query, cannot be executed as one");
			}
			
			return client.selectQuery(context, getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
		}

		public String explain() throws StardogException {
			checkOpen();

			// Unlike the execute methods, explain accepts a query of any form.
			return client.explain(context, getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings());
		}

		/**
		 * Goes through the connection's isOpen, so a closed shared client also blocks the query.
		 * It throws IllegalStateException, not StardogException.
		 */
		protected void checkOpen() throws StardogException {
			if (!connection.isOpen()) {
				throw new IllegalStateException("Cannot perform operations on an closed connection");
			}
		}
	}
}
