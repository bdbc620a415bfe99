/*
 * Implements the Sesame repository connection API over one Stardog connection by buffering writes
 * and sending them before reads. Adds and removes become Change objects queued by queueChange,
 * which opens a Stardog transaction on the first change and flushes once more than 1000 statements
 * are waiting. commit flushes the rest and commits; rollback drops them. getStatements,
 * getContextIDs, size and query execution in QueryBase call flush first, so buffered changes reach
 * Stardog before those reads. Iterations from Stardog are wrapped by IterationWrapper so their
 * errors surface as RepositoryException.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.impl.Change;
import com.clarkparsia.stardog.api.impl.ChangeList;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.CloseableIteratorIteration;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.Update;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.QueryParserUtil;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.base.RepositoryConnectionBase;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the Sesame {@link org.openrdf.repository.RepositoryConnection} API for Stardog database access</p>
 *
 * @see StardogRepository
 * @see StardogRepositoryConfig
 * @see StardogRepositoryFactory
 */
final class StardogRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * The logger
	 */
	private static final Logger log = LoggerFactory.getLogger(StardogRepositoryConnection.class);

	/**
	 * The underlying connection
	 */
	private final Connection connection;

	/**
	 * If the connection is in a transaction yet
	 */
	private boolean inTransaction = false;

	/**
	 * The current updates to send to Stardog
	 */
	private final ChangeList<Graph> pendingChanges = ChangeList.create();

	/**
	 * Size of all the currently pending updates
	 */
	private int pendingSize = 0;

	/**
	 * Create a new Stardog-Sesame connection
	 *
	 * @param theRepo the repository the connection exists within
	 * @param theConnection the connection to Stardog
	 */
	StardogRepositoryConnection(StardogRepository theRepo, Connection theConnection) {
		super(theRepo);

		this.connection = theConnection;

		try {
			// Autocommit is switched off; a RepositoryException from doing so is ignored and
			// construction continues.
			setAutoCommit(false);
		}
		catch (RepositoryException ignored) {
		}
	}

	/**
	 * The first queued change opens a Stardog transaction. Changes are buffered until their total
	 * statement count exceeds 1000, and then all of them are sent. For example, adds of 400, 400
	 * and 400 statements give totals of 400, 800 and 1200, so the third add sends all 1200. A
	 * StardogException here is logged and rethrown as a RepositoryException.
	 */
	private void queueChange(Change<Graph> theChange) throws RepositoryException {
		try {
			// begin is tied to the first change queued after construction, commit or rollback, so
			// each Stardog transaction is begun once.
			if (!inTransaction) {
				connection.begin();
				inTransaction = true;
			}

			pendingSize += theChange.getChange().size();
			pendingChanges.append(theChange);

			// A single large change flushes at once: with an empty buffer, one add of 1500
			// statements makes the total 1500 and is sent right away.
			if (pendingSize > 1000) {
				flush();
			}		
		} catch (StardogException e) {
			log.error("Update push failure", e);
			throw new RepositoryException("There was a failure while queueing an update", e);
		}
	}

	/**
	 * Sends every buffered change in queue order, each as a graph add or remove, into the
	 * transaction opened by queueChange. It is package-visible so QueryBase can call it before
	 * running a query. The buffer and its size are reset only after all changes are sent, so if
	 * one fails, the whole buffer stays queued, including changes that were already sent. An empty
	 * buffer sends nothing.
	 */
	void flush() throws RepositoryException {
		try {
			for (Change<Graph> aChange : pendingChanges) {
				if (aChange.isAdd()) {
					connection.add().graph(aChange.getChange());
				}
				else {
					connection.remove().graph(aChange.getChange());
				}
			}

			pendingSize = 0;
			pendingChanges.clear();
		}
		catch (StardogException e) {
			log.error("Update apply failure", e);
			throw new RepositoryException("There was a failure while applying updates to the remote database");
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public void close() throws RepositoryException {
		try {
			// When the repository supplied a pooled connection, this returns it to the pool.
			connection.close();
		} catch (StardogException e) {
			throw new RepositoryException("There was an error while closing the connection", e);
		}
		finally {
			// Runs in finally so the base class's own close happens even when closing the Stardog
			// connection fails.
			super.close();
		}
	}

   /**
	 * @inherit
	 */
	@Override
	protected void addWithoutCommit(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws RepositoryException {
		Graph aGraph = Graphs.newGraph(Values.statement(theSubject, thePredicate, theObject));

		// The statement is built once. With no contexts it is queued as is; otherwise one copy per
		// context is queued, each placed in that context. For example, three contexts queue three
		// one-statement changes and add 3 to the pending size.
		if (theContexts == null || theContexts.length == 0) {
			queueChange(Change.add(aGraph));
		}
		else {
			for (Resource aContext : theContexts) {
				queueChange(Change.add(Graphs.withContext(aGraph, aContext)));
			}
		}
	}

	/**
	 * @inherit
	 */
	@Override
	protected void removeWithoutCommit(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts) throws RepositoryException {
		Graph aGraph = Graphs.newGraph();

		// Removal works on exact statements: the pattern is first resolved against the store, and
		// getStatements flushes first, so earlier queued adds are among the matches. Only the
		// matches are queued.
		RepositoryResult<Statement> aMatches = getStatements(theSubject, thePredicate, theObject, true, theContexts);
		
		try {
			while (aMatches.hasNext()) {
				aGraph.add(aMatches.next());
			}
		}
		finally {
			aMatches.close();
		}

		// With no matches an empty graph is still queued; it adds 0 to the pending size but still
		// opens a transaction if none is open.
		queueChange(Change.remove(aGraph));
	}

	/**
	 * @inherit
	 */
	@Override
	public Query prepareQuery(QueryLanguage theQueryLanguage, String theQueryString, String theBaseURI) throws RepositoryException, MalformedQueryException {
		// Other languages fail with IllegalArgumentException from Preconditions, not with
		// MalformedQueryException.
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		// A null or empty base URI is replaced by a fixed default, the same one the three typed
		// prepare methods use.
		String baseURI = Strings.isNullOrEmpty(theBaseURI) ? "http://api.stardog.com" : theBaseURI;

		// Sesame's parser is used only to find the query form; a syntax error surfaces here as
		// MalformedQueryException, while Stardog receives the original string.
		ParsedQuery aQ = QueryParserUtil.parseQuery(theQueryLanguage, theQueryString, baseURI);

		try {
			// Select, graph and ask forms map to SelectQuery, StardogGraphQuery and
			// StardogBooleanQuery. Each gets this connection so that its evaluation can flush
			// buffered changes.
			if (aQ instanceof ParsedTupleQuery) {
				return new SelectQuery(this, connection.query(theQueryString, baseURI));
			} else if (aQ instanceof ParsedGraphQuery) {
				return new StardogGraphQuery(this, connection.query(theQueryString, baseURI));
			}
			else if (aQ instanceof ParsedBooleanQuery ) {
				return new StardogBooleanQuery(this, connection.query(theQueryString, baseURI));
			}
		} catch (StardogException e) {
			log.error("Query creation error", e);
			throw new RepositoryException("There was an error while creating the query");
		}

		// Reached only when the parsed query is none of the three forms.
		throw new UnsupportedOperationException("Unknown or unsupported query type");
	}

	/**
	 * @inherit
	 */
	@Override
	public TupleQuery prepareTupleQuery(QueryLanguage theQueryLanguage, String theQueryString, String theBaseURI) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");

		try {
			String baseURI = Strings.isNullOrEmpty(theBaseURI) ? "http://api.stardog.com" : theBaseURI;
			// Unlike prepareQuery, the string is not parsed locally, so its form is not checked
			// before it reaches Stardog.
			return new SelectQuery(this, connection.query(theQueryString, baseURI));
		} catch (StardogException e) {
			log.error("Error creating tuple query", e);
			throw new RepositoryException("There was an error while creating the Tuple query");
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public GraphQuery prepareGraphQuery(QueryLanguage theQueryLanguage, String theQueryString, String theBaseURI) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");
		try {
			String baseURI = Strings.isNullOrEmpty(theBaseURI) ? "http://api.stardog.com" : theBaseURI;
			return new StardogGraphQuery(this, connection.query(theQueryString, baseURI));
		} catch (StardogException e) {
			log.error("Error creating graph query", e);
			throw new RepositoryException("There was an error while creating the graph query");
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public BooleanQuery prepareBooleanQuery(QueryLanguage theQueryLanguage, String theQueryString, String theBaseURI) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL),
		                            "Only SPARQL queries are supported");
		try {
			String baseURI = Strings.isNullOrEmpty(theBaseURI) ? "http://api.stardog.com" : theBaseURI;
			return new StardogBooleanQuery(this, connection.query(theQueryString, baseURI));
		} catch (StardogException e) {
			log.error("Error creating boolean query", e);
			throw new RepositoryException("There was an error while creating the boolean query");
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public Update prepareUpdate(QueryLanguage theQueryLanguage, String theQueryString, String theBaseURI) throws RepositoryException, MalformedQueryException {
		// SPARQL update is not offered through this connection.
		throw new UnsupportedOperationException();
	}

	/**
	 * @inherit
	 */
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		// Lists each named graph that holds at least one statement, once.
		final String q = "select distinct ?g where { graph ?g {?s ?p ?o. } }";

		try {
			// Flushed first so graphs filled only by buffered adds are listed too.
			flush();
			return new RepositoryResult(
					new IterationWrapper(
							Iterations.transform(
									new TupleQueryResultIteration(connection.query(q).executeSelect()),
									new Function<BindingSet, Resource>() {
										public Resource apply(final BindingSet theBindingSet) {
											return (Resource)theBindingSet.getValue("g");
										}
									})));
		}
		catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * @inherit
	 */
	public RepositoryResult<Statement> getStatements(Resource theSubject, URI thePredicate, Value theObject, boolean theIsInferred, Resource... theContexts) throws RepositoryException {
		try {
			// Flushed first so the result reflects changes still buffered on this connection.
			flush();

			if (theContexts == null || theContexts.length == 0) {
				// No contexts means every context is searched.
				return new RepositoryResult(new IterationWrapper(connection.get().iterator(theSubject, thePredicate, theObject, Contexts.ALL)));
			}
			else {
				List<Iteration<Statement, StardogException>> aIters = Lists.newArrayList();

				// One Getter is reused: its context is replaced before each iterator is taken,
				// giving one iteration per context. Results are concatenated in the order the
				// contexts were given, so a repeated context yields its statements twice.
				Getter g = connection.get().subject(theSubject).predicate(thePredicate).object(theObject);

				for (Resource aContext : theContexts) {
					g.context(aContext);
					aIters.add(g.iterator());
				}

				return new RepositoryResult(new IterationWrapper(Iterations.concat(aIters)));
			}
		} catch (StardogException e) {
			log.error("Get statements failure", e);
			throw new RepositoryException("There was an error while getting statements");
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public void exportStatements(Resource theSubject, URI thePredicate, Value theObject, boolean theInfer, RDFHandler theHandler, Resource... theContexts) throws RepositoryException, RDFHandlerException {
		// Namespaces are emitted before any statement, and both result sets are closed in finally
		// blocks; endRDF is reached only when both loops finish.
		theHandler.startRDF();

		RepositoryResult<Namespace> aNS = getNamespaces();
		try {
			while (aNS.hasNext()) {
				Namespace aNamespace = aNS.next();
				theHandler.handleNamespace(aNamespace.getPrefix(), aNamespace.getName());
			}
		}
		finally {
			aNS.close();
		}

		RepositoryResult<Statement> aStmts = getStatements(theSubject, thePredicate, theObject, theInfer, theContexts);
		try {
			while (aStmts.hasNext()) {
				theHandler.handleStatement(aStmts.next());
			}
		}
		finally {
			aStmts.close();
		}

		theHandler.endRDF();
	}

	/**
	 * @inherit
	 */
	@Override
	public long size(Resource... theContexts) throws RepositoryException {
		if (theContexts == null || theContexts.length == 0) {
			try {
				// The flush comes before the count so buffered adds and removes are reflected in
				// it.
				flush();
				return connection.size();
			} catch (StardogException e) {
				log.error("Size failed", e);
				throw new RepositoryException("There was a failure determining the size of the database");
			}
		}
		else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public void commit() throws RepositoryException {
		// Nothing has been queued since the last commit or rollback, so no Stardog transaction is
		// open to commit.
		if (!inTransaction) {
			return;
		}

		try {
			// Remaining buffered changes are sent before the commit so they are part of it.
			flush();
			connection.commit();
		} catch (StardogException e) {
			log.error("Commit failed", e);
			throw new RepositoryException("The commit failed");
		}
		finally {
			// Cleared even when the commit fails, so the next queued change opens a new
			// transaction.
			inTransaction = false;
		}
	}

	/**
	 * @inherit
	 */
	@Override
	public void rollback() throws RepositoryException {
		if (!inTransaction) {
			return;
		}

		try {
			// Unlike commit, nothing is flushed first; buffered changes are never sent.
			connection.rollback();
		} catch (StardogException e) {
			log.error("rollback failed", e);
			throw new RepositoryException("The rollback failed");
		}
		finally {
			inTransaction = false;
			// the queued changes belong to the rolled-back transaction
			pendingChanges.clear();
			pendingSize = 0;
		}
	}

	/**
	 * @inherit
	 */
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		try {
			return new RepositoryResult(new CloseableIteratorIteration(connection.namespaces().iterator()));
		} catch (StardogException e) {
			log.error("There was an error getting the namespaces", e);
			throw new RepositoryException("There was an error getting the namespaces");
		}
	}

	/**
	 * @inherit
	 */
	public String getNamespace(String thePrefix) throws RepositoryException {
		try {
			// Linear scan: the first namespace whose prefix equals thePrefix wins, and null is
			// returned when none does, including for a null prefix.
			Iterator<Namespace> aNS = connection.namespaces().iterator();

			while (aNS.hasNext()) {
				Namespace aN = aNS.next();
				if (aN.getPrefix().equals(thePrefix)) {
					return aN.getName();
				}
			}
		} catch (StardogException e) {
			log.error("There was an error getting the namespace", e);
			throw new RepositoryException("There was an error getting the namespace");
		}

		return null;
	}

	/**
	 * @inherit
	 */
	public void setNamespace(String thePrefix, String theName) throws RepositoryException {
		try {
			// Namespace edits go straight to Stardog and are not part of the buffered changes.
			connection.namespaces().add(thePrefix, theName);
		} catch (StardogException e) {
			log.error("There was an error adding the namespace", e);
			throw new RepositoryException("There was an error adding the namespace");
		}
	}

	/**
	 * @inherit
	 */
	public void removeNamespace(String thePrefix) throws RepositoryException {
		try {
			connection.namespaces().remove(thePrefix);
		} catch (StardogException e) {
			log.error("Namespace remove error", e);
			throw new RepositoryException("There was an error removing the namespace");
		}
	}

	/**
	 * @inherit
	 */
	public void clearNamespaces() throws RepositoryException {
		try {
			Namespaces aNS = connection.namespaces();
			// a copy, as each remove edits the list that the namespaces iterate
			for (Namespace aNamespace : Lists.newArrayList(aNS)) {
				aNS.remove(aNamespace.getPrefix());
			}
		} catch (StardogException e) {
			log.error("Namespace clear error", e);
			throw new RepositoryException("There was an error clearing the namespaces");
		}
	}

	/**
	 * Adapts a Stardog iteration to Sesame's closeable iteration, rewrapping any exception from
	 * hasNext, next or close as RepositoryException; remove is not supported.
	 */
	private static class IterationWrapper<T> implements CloseableIteration<T, RepositoryException> {

		private Iteration<T, ? extends Exception> iteration;

		private IterationWrapper(Iteration<T, ? extends Exception> theIteration) {
			this.iteration = theIteration;
		}

		public boolean hasNext() throws RepositoryException {
			try {
				return iteration.hasNext();
			}
			catch (Exception e) {
				throw new RepositoryException(e);
			}
		}

		public T next() throws RepositoryException {
			try {
				return iteration.next();
			}
			catch (Exception e) {
				throw new RepositoryException(e);
			}
		}

		public void remove() throws RepositoryException {
			throw new UnsupportedOperationException();
		}

		public void close() throws RepositoryException {
			try {
				iteration.close();
			}
			catch (Exception e) {
				throw new RepositoryException(e);
			}
		}
	}
}
