/*
 * Wraps another SNARLClient and forwards each call it declares to that client unchanged, returning
 * its result and letting its exceptions propagate. It holds no state besides the wrapped client,
 * so the open or closed state, transactions and connection contexts are all the delegate's.
 * Subclasses override the calls they want to change and reach the wrapped client through
 * getClient.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;

import java.util.Map;
import java.util.Properties;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 * 	Base class for delegating SNARL Client implementations; every call is passed through to the wrapped client.
 * </p>
 *
 */
public class DelegatingSNARLClient implements SNARLClient {

	/**
	 * This is the only state the class holds; it is set once and never replaced.
	 */
	private final SNARLClient delegate;
	
	/**
	 * The argument is stored without a check; if it is null, every later call fails with
	 * NullPointerException.
	 */
	protected DelegatingSNARLClient(final SNARLClient aClient) {
		delegate = aClient;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.Client#isClosed()
	 */
	@Override
	public boolean isClosed() {
		// With no flag of its own, the wrapper counts as closed exactly when its delegate is.
		return delegate.isClosed();
	}
	
	/**
	 * This lets subclass overrides call through to the wrapped client for the parts they do not
	 * change.
	 */
	protected SNARLClient getClient() {
		return delegate;
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#isEmbeddedClient()
	 */
	@Override
	public boolean isEmbeddedClient() {
		// Whether the client is embedded is decided by the delegate; wrapping does not change it.
		return delegate.isEmbeddedClient();
	}
 

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#add(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, com.clarkparsia.stardog.rdf.StatementSource)
	 */
	@Override
	public boolean add(SNARL.ConnectionContext theCtx, StatementSource<Exception> theSource) throws StardogException {
		// The statement source goes to the delegate unread, so it is consumed at most once, by the
		// delegate.
		return delegate.add(theCtx, theSource);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#ask(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, java.lang.String, java.lang.String, long, long, java.util.Map)
	 */
	@Override
	public boolean ask(SNARL.ConnectionContext theCtx, String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings) throws StardogException {
		// Limit, offset and bindings are passed on unvalidated; any checks happen in the delegate.
		return delegate.ask(theCtx, theQuery, theBaseURI, theLimit, theOffset, theBindings);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#begin(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext)
	 */
	@Override
	public SNARL.ConnectionContext begin(SNARL.ConnectionContext theCtx) throws StardogException {
		// This returns the delegate's context unchanged, and this layer keeps no record of the
		// open transaction.
		return delegate.begin(theCtx);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.Client#close()
	 */
	@Override
	public void close() {
		// Closing the wrapper closes the shared delegate, so any other holder of that delegate
		// sees it closed too.
		delegate.close();
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#commit(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext)
	 */
	@Override
	public SNARL.ConnectionContext commit(SNARL.ConnectionContext theCtx) throws StardogException {
		// This commits through the delegate and returns the context it gives back.
		return delegate.commit(theCtx);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#connect(java.lang.String, java.lang.String, char[], java.util.Properties)
	 */
	@Override
	public SNARL.ConnectionContext connect(String theDb, String theUsername, char[] thePass, Properties theFlags) throws StardogException {
		// The password array is handed over as is; this class neither copies nor clears it.
		return delegate.connect(theDb, theUsername, thePass, theFlags);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#explain(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, java.lang.String, java.lang.String, long, long, java.util.Map)
	 */
	@Override
	public String explain(SNARL.ConnectionContext theCtx, String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings) throws StardogException {
		// Explain results come straight from the delegate; nothing here parses or caches the plan
		// text.
		return delegate.explain(theCtx, theQuery, theBaseURI, theLimit, theOffset, theBindings);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#graphQuery(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, java.lang.String, java.lang.String, long, long, java.util.Map)
	 */
	@Override
	public GraphQueryResult graphQuery(SNARL.ConnectionContext theCtx, String theQuery, String theBaseURI, long theLimit, long theOffset,
	                                     Map<String, Value> theBindings) throws StardogException {
		// The GraphQueryResult is the delegate's own object, so the caller must close it as the
		// delegate requires.
		return delegate.graphQuery(theCtx, theQuery, theBaseURI, theLimit, theOffset, theBindings);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#remove(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, com.clarkparsia.stardog.rdf.StatementSource)
	 */
	@Override
	public boolean remove(SNARL.ConnectionContext theCtx, StatementSource<Exception> theSource) throws StardogException {
		// Removal follows the same path as add: the source passes through untouched.
		return delegate.remove(theCtx, theSource);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#removeAll(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext)
	 */
	@Override
	public boolean removeAll(SNARL.ConnectionContext theCtx) throws StardogException {
		// This clears statements through the delegate using only the connection context given.
		return delegate.removeAll(theCtx);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#removeContext(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, org.openrdf.model.Resource)
	 */
	@Override
	public boolean removeContext(SNARL.ConnectionContext theCtx, Resource theResource) throws StardogException {
		// theCtx is the connection context, and theResource is the RDF context resource whose
		// statements are removed.
		return delegate.removeContext(theCtx, theResource);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#rollback(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext)
	 */
	@Override
	public SNARL.ConnectionContext rollback(SNARL.ConnectionContext theCtx) throws StardogException {
		// This rolls back through the delegate and returns its context unchanged.
		return delegate.rollback(theCtx);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#selectQuery(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext, java.lang.String, java.lang.String, long, long, java.util.Map)
	 */
	@Override
	public TupleQueryResult selectQuery(SNARL.ConnectionContext theCtx, String theQuery, String theBaseURI, long theLimit, long theOffset, Map<String, Value> theBindings) throws StardogException {
		// The TupleQueryResult comes back as produced by the delegate, with no wrapping or
		// buffering here.
		return delegate.selectQuery(theCtx, theQuery, theBaseURI, theLimit, theOffset, theBindings);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#size(com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext)
	 */
	@Override
	public long size(SNARL.ConnectionContext theCtx) throws StardogException {
		// The size is taken live from the delegate on every call; nothing is cached.
		return delegate.size(theCtx);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#version()
	 */
	@Override
	public int version() throws StardogException {
		// This reports the delegate's version number.
		return delegate.version();
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.client.SNARLClient#execute(com.clarkparsia.stardog.snarl.shared.LocalPacket)
	 */
	@Override
	public <T> LocalPacket<T> execute(LocalPacket<?> t) throws Exception {
		// The result type T is whatever the caller infers; no cast or check is made here.
		return delegate.execute(t);
	}

}
