/*
 * Declares the client side of the SNARL protocol: version lookup, connecting to a database,
 * running queries, adding and removing statements, transactions and counting statements. Calls
 * after connect take the SNARL.ConnectionContext that connect returns. begin, commit and rollback
 * each return a new context, and callers pass that context to later calls, so it carries the
 * transaction state between calls.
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

public interface SNARLClient extends Client {

	boolean isEmbeddedClient();

	int version() throws StardogException;

	SNARL.ConnectionContext connect(final String dbName, String username, char[] password, Properties props) throws StardogException;

	boolean ask(final SNARL.ConnectionContext context, String query, String baseURI, final long limit, final long offset, Map<String, Value> bindings) throws StardogException;

	TupleQueryResult selectQuery(final SNARL.ConnectionContext context, String query, String baseURI, final long limit, final long offset, Map<String, Value> bindings) throws StardogException;

	GraphQueryResult graphQuery(final SNARL.ConnectionContext context, String query, String baseURI, final long limit, final long offset, Map<String, Value> bindings) throws StardogException;

	String explain(final SNARL.ConnectionContext context, String query, String baseURI, final long limit, final long offset, Map<String, Value> bindings) throws StardogException;

	boolean add(final SNARL.ConnectionContext context, StatementSource<Exception> source) throws StardogException;

	boolean remove(final SNARL.ConnectionContext context, StatementSource<Exception> source) throws StardogException;

	boolean removeAll(final SNARL.ConnectionContext context) throws StardogException;

	boolean removeContext(final SNARL.ConnectionContext context, Resource resource) throws StardogException;

	/**
	 * In SNARLClientImpl, add, remove, removeAll, removeContext, commit and rollback require the
	 * context returned here, and begin refuses a context that already holds a transaction.
	 */
	SNARL.ConnectionContext begin(final SNARL.ConnectionContext context) throws StardogException;

	SNARL.ConnectionContext commit(final SNARL.ConnectionContext context) throws StardogException;

	SNARL.ConnectionContext rollback(final SNARL.ConnectionContext context) throws StardogException;

	long size(final SNARL.ConnectionContext context) throws StardogException;

	<T> LocalPacket<T> execute(final LocalPacket<?> packet) throws Exception;

}
