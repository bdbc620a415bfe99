/*
 * Implements a Sesame SailConnection over one Stardog Connection with autocommit off, buffering
 * added and removed statements in two in-memory graphs. An add first sends pending removals and a
 * removal first sends pending adds, so at most one buffer holds statements at a time; either
 * buffer is sent once it passes 1000 statements. Query evaluation, context listing, statement
 * lookup, size, clear and commit each flush both buffers first so the server sees the buffered
 * changes, while rollback discards them. Namespaces live only in a local map. Iterations are
 * wrapped so their errors surface as SailException.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.query.sparql.SPARQLQueryRenderer;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.Remover;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.CloseableIteratorIteration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.impl.NamespaceImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.sail.SailException;
import org.openrdf.sail.helpers.SailBase;
import org.openrdf.sail.helpers.SailConnectionBase;

/**
 * <p>Implementation of the {@link org.openrdf.sail.SailConnection} interface for Stardog. Uses a {@link Connection}
 * instance to modify the underlying database instance.</p>
 *
 * @see StardogSail
 */
public final class StardogSailConnection extends SailConnectionBase {
	/**
	 * The stardog client connection for the database
	 */
	private Connection connection;

	/**
	 * The set of namespaces registered in this connection
	 */
	private Map<String, String> namespaces = new HashMap<String, String>();

	/**
	 * Statements added since the last flush; sent with add().graph and then cleared by flushAdded.
	 */
	private Graph pendingAdds = new GraphImpl();

	/**
	 * Statements matched for removal since the last flush; sent with remove().graph and then
	 * cleared by flushRemoved.
	 */
	private Graph pendingRemovals = new GraphImpl();

	StardogSailConnection(final SailBase theSail, final Connection theConnection) {
		super(theSail);

		this.connection = theConnection;

		try {
			// Autocommit is off so that changes wait for commitInternal; a failure becomes an
			// unchecked RuntimeException because the constructor declares no checked exception.
			this.connection.setAutoCommit(false);
		}
		catch (StardogException e) {
			throw new RuntimeException(e);
		}
	}

	Connection getConnection() {
		return connection;
	}

	protected void closeInternal() throws SailException {
		try {
			// For connections made by StardogSail this releases the connection back to the pool.
			connection.close();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected CloseableIteration<? extends BindingSet, QueryEvaluationException> evaluateInternal(TupleExpr theTupleExpr, final Dataset theDataset, final BindingSet theBindingSet, boolean theB) throws SailException {
		try {
			flush();

			ParsedTupleQuery aParsed = new ParsedTupleQuery(theTupleExpr);

			aParsed.setDataset(theDataset);

			// The parsed algebra and its dataset are rendered back to SPARQL text because the
			// Stardog connection takes a query string.
			Query aQuery = connection.query(new SPARQLQueryRenderer().render(aParsed));

			// the bindings of the evaluation become the parameters of the query
			for (Binding aBinding : theBindingSet) {
				aQuery.parameter(aBinding.getName(), aBinding.getValue());
			}

			return aQuery.executeSelect();
		}
		catch (Exception e) {
			// Any exception, including unchecked ones, is wrapped in SailException.
			throw new SailException(e);
		}
	}

	protected CloseableIteration<? extends Resource, SailException> getContextIDsInternal() throws SailException {
		// Yields each named graph holding at least one triple; the default graph produces no row
		// here.
		String aQuery = "select distinct ?g where { graph ?g {?s ?p ?o. } }";

		try {
			flush();

			TupleQueryResult aResult = connection.query(aQuery).executeSelect();

			// Each result row is mapped to its ?g value, and the wrapper turns failures during
			// iteration into SailException.
			return new WrappedIteration<Resource>(Iterations.transform(new TupleQueryResultIteration(aResult), new Function<BindingSet, Resource>() {
				@Override
				public Resource apply(final BindingSet from) {
					return (Resource) from.getValue("g");
				}
			}));
		}
		catch (Exception e) {
			throw new SailException(e);
		}
	}

	protected CloseableIteration<? extends Statement, SailException> getStatementsInternal(Resource theS, URI theP, Value theO, boolean theB, Resource... theGraphs) throws SailException {
		try {
			flush();

			// A null or empty graph array means matching across all contexts via Contexts.ALL.
			if (theGraphs == null || theGraphs.length == 0) {
				return new WrappedIteration<Statement>(connection.get().iterator(theS, theP, theO, Contexts.ALL));
			}
			else {
				List aIters = Lists.newArrayList();

				// One getter is reused: each loop turn calls context with the next graph before
				// taking an iterator, and the iterators are concatenated in the order the graphs
				// were given.
				Getter aGetter = connection.get().subject(theS).predicate(theP).object(theO);

				for (Resource aGraph : theGraphs) {
					aGetter.context(aGraph);
					aIters.add(aGetter.iterator());
				}

				return new WrappedIteration<Statement>(Iterations.concat(aIters));
			}
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	/**
	 * Adds are sent before removals; the add and remove methods each flush the opposite buffer
	 * first, so the two never hold statements together here.
	 */
	private void flush() throws StardogException {
		flushAdded();
		flushRemoved();
	}

	private void flushAdded() throws StardogException {
		if (!pendingAdds.isEmpty()) {
			connection.add().graph(pendingAdds);
			// Cleared only after the send returns, so a failed send leaves the statements
			// buffered.
			pendingAdds.clear();
		}	
	}

	private void flushRemoved() throws StardogException {
		if (!pendingRemovals.isEmpty()) {
			connection.remove().graph(pendingRemovals);
			pendingRemovals.clear();
		}	
	}

	/*
	 * Contexts are not supported by this method
	 * @see org.openrdf.sail.helpers.SailConnectionBase#sizeInternal(org.openrdf.model.Resource[])
	 */
	protected long sizeInternal(Resource... theGraphs) throws SailException {
		// Any graph argument raises an unchecked UnsupportedOperationException rather than
		// SailException; an empty array counts as no graphs.
		if (theGraphs != null && theGraphs.length != 0) {
			throw new UnsupportedOperationException();
		}

		try {
			flush();

			return connection.size();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected void startTransactionInternal() throws SailException {
		try {
			connection.begin();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}

	}

	protected void commitInternal() throws SailException {
		try {
			// Buffered changes are sent inside the transaction before commit, otherwise they would
			// be left out of it.
			flush();
			connection.commit();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected void rollbackInternal() throws SailException {
		// the buffered changes belong to the rolled-back transaction
		pendingAdds.clear();
		pendingRemovals.clear();

		try {
			connection.rollback();
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected void addStatementInternal(Resource theS, URI theP, Value theO, Resource... theGraphs) throws SailException {
		try {
			// Pending removals go out first so a removal followed by an add of the same statement
			// reaches the server in that order.
			flushRemoved();

			// Without graphs one context-free statement is buffered; with graphs one statement per
			// graph is, e.g. two graphs give two ContextStatementImpl entries.
			if (theGraphs == null || theGraphs.length == 0) {
				pendingAdds.add(new StatementImpl(theS, theP, theO));
			}
			else {
				for (Resource aGraph : theGraphs) {
					pendingAdds.add(new ContextStatementImpl(theS, theP, theO, aGraph));
				}
			}

			// A buffer of 1001 or more statements is sent at once, bounding memory between reads.
			if (pendingAdds.size() > 1000) {
				flushAdded();
			}
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected void removeStatementsInternal(Resource theS, URI theP, Value theO, Resource... theGraphs) throws SailException {
		try {
			// Pending adds are sent first so the lookup below can find and remove them.
			flushAdded();

			// The pattern is resolved to concrete statements now; statements that match but are
			// added later are not removed by this call.
			Getter aGetter = connection.get().subject(theS).predicate(theP).object(theO);

			if (theGraphs == null || theGraphs.length == 0) {
				pendingRemovals.addAll(aGetter.graph());
			}
			else {
				for (Resource aGraph : theGraphs) {
					pendingRemovals.addAll(aGetter.context(aGraph).graph());
				}
			}

			if (pendingRemovals.size() > 1000) {
				flushRemoved();
			}
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected void clearInternal(Resource... theGraphs) throws SailException {
		try {
			// Buffered changes are sent before the clear so the server sees them in call order.
			flush();

			if (theGraphs == null || theGraphs.length == 0) {
				// No graphs means the whole database is cleared.
				connection.remove().all();
			} 
			else {
				Remover aRemove = connection.remove();

				for (Resource aContext : theGraphs) {
					aRemove.context(aContext);
				}
			}
		}
		catch (StardogException e) {
			throw new SailException(e);
		}
	}

	protected CloseableIteration<? extends Namespace, SailException> getNamespacesInternal() throws SailException {
		// Namespaces come only from this connection's local map, so they are not shared with other
		// connections; the iterator runs over a live view of the map's entries.
		return new CloseableIteratorIteration<Namespace, SailException>(Collections2.transform(namespaces.entrySet(), new Function<Map.Entry<String, String>, Namespace>() {

			@Override
			public Namespace apply(final Map.Entry<String, String> from) {
				return new NamespaceImpl(from.getKey(), from.getValue());
			}
		}).iterator());
	}

	protected String getNamespaceInternal(String thePrefix) throws SailException {
		return namespaces.get(thePrefix);
	}

	protected void setNamespaceInternal(String thePrefix, String theName) throws SailException {
		// put replaces any earlier name registered for the prefix.
		namespaces.put(thePrefix, theName);
	}

	protected void removeNamespaceInternal(String thePrefix) throws SailException {
		namespaces.remove(thePrefix);
	}

	protected void clearNamespacesInternal() throws SailException {
		namespaces.clear();
	}

	/**
	 * Adapts a generic Iteration to Sesame's CloseableIteration, wrapping every exception from
	 * hasNext, next and close in SailException; remove is unsupported.
	 */
	private static class WrappedIteration<T> implements CloseableIteration<T, SailException> {
		private Iteration<T, ? extends Exception> iteration;

		private WrappedIteration(final Iteration<T, ? extends Exception> theIteration) {
			this.iteration = theIteration;
		}

		public boolean hasNext() throws SailException {
			try {
				return iteration.hasNext();
			}
			catch (Exception e) {
				throw new SailException(e);
			}
		}

		public T next() throws SailException {
			try {
				return iteration.next();
			}
			catch (Exception e) {
				throw new SailException(e);
			}
		}

		public void remove() throws SailException {
			throw new UnsupportedOperationException();
		}

		public void close() throws SailException {
			try {
				iteration.close();
			}
			catch (Exception e) {
				throw new SailException(e);
			}
		}
	}
}
