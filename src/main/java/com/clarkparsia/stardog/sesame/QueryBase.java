package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.StardogException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.Query;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.repository.RepositoryException;

/**
 * <p>Base class for the Sesame query facades over a Stardog query</p>
 */
public abstract class QueryBase implements Query {

	/**
	 * Underlying query that this QueryBase is the facade for
	 */
	private final com.clarkparsia.stardog.api.Query query;

	/**
	 * Our bindings
	 */
	private final MapBindingSet bindings = new MapBindingSet();

	/**
	 * Our repository connection
	 */
	private final StardogRepositoryConnection connection;

	protected QueryBase(StardogRepositoryConnection connection, com.clarkparsia.stardog.api.Query query) {
		this.query = query;
		this.connection = connection;
	}

	/**
	 * Each execute method sends the connection's queued adds and removes first, so the query sees
	 * changes made through this connection that are still below the batch size. Without the flush,
	 * those statements would be invisible to the query.
	 */
	protected final TupleQueryResult executeSelect() throws RepositoryException, StardogException {
		connection.flush();
		return query.executeSelect();
	}


	protected final GraphQueryResult executeGraph() throws RepositoryException, StardogException {
		connection.flush();
		return query.executeGraph();
	}


	protected final BooleanQueryResult executeAsk() throws RepositoryException, StardogException {
		connection.flush();
		return new BooleanQueryResultImpl(query.executeAsk());
	}

	public int getMaxQueryTime() {
		return 0;
	}

	public void setMaxQueryTime(int i) {
	}

	public void setDataset(Dataset dataset) {
	}

	public Dataset getDataset() {
		return null;
	}

	public void setIncludeInferred(boolean b) {
	}

	public boolean getIncludeInferred() {
		return true;
	}

	/**
	 * Shows the query's explain output, and falls back to the default Object text if explain
	 * fails, so toString never throws a StardogException.
	 */
	public String toString() {
		try {
			return query.explain();
		}
		catch (StardogException e) {
			return super.toString();
		}
	}

	/**
	 * The value is kept in two places: in the local set that getBindings reads, and as a parameter
	 * on the Stardog query that execution uses.
	 */
	public final void setBinding(String name, Value value) {
		bindings.addBinding(name, value);
		query.parameter(name, value);
	}

	public final void removeBinding(String name) {
		bindings.removeBinding(name);
		query.parameter(name, (Value) null);
	}

	/**
	 * Returns a read-only view. The names are copied when the view is created, but values are read
	 * through to the live set.
	 */
	public final BindingSet getBindings() {
		return new UnmodifiableBindingSet(bindings);
	}

	/**
	 * Every bound name is reset to a null parameter on the query before the local set is cleared.
	 * Clearing first would leave no names to reset.
	 */
	public final void clearBindings() {
		for (String b : bindings.getBindingNames()) {
			query.parameter(b, (Value) null);
		}

		bindings.clear();
	}

	/**
	 * A wrapper around a {@link BindingSet} which simply delegates all of its calls to the wrapped instance.
	 */
	private static class BindingSetWrapper implements BindingSet {

		private final BindingSet delegate;

		protected BindingSetWrapper(final BindingSet bs) {
			delegate = bs;
		}

		public int size() {
			return delegate.size();
		}

		public Iterator<Binding> iterator() {
			return delegate.iterator();
		}

		public boolean hasBinding(final String s) {
			return delegate.hasBinding(s);
		}

		public Value getValue(final String s) {
			return delegate.getValue(s);
		}

		public Set<String> getBindingNames() {
			return delegate.getBindingNames();
		}

		public Binding getBinding(final String s) {
			return delegate.getBinding(s);
		}
	}

	/**
	 * A wrapper around a {@link BindingSet} which doesn't allow modification of its bindings.
	 * This is like {@link java.util.Collections#unmodifiableSet(java.util.Set)}, it's not intended for
	 * use as an API facade preventing a user from casting the BindingSet to AbstractBindingSet and
	 * changing it through some other means.
	 */
	private static final class UnmodifiableBindingSet extends BindingSetWrapper {

		private final ImmutableSet<String> bindingNames;

		/**
		 * The names are copied into an immutable set, so the returned set cannot be changed and
		 * does not follow later setBinding calls.
		 */
		protected UnmodifiableBindingSet(final BindingSet bs) {
			super(bs);
			bindingNames = ImmutableSet.copyOf(bs.getBindingNames());
		}

		/**
		 * The iterator is wrapped so that calling remove on it throws.
		 */
		@Override
		public Iterator<Binding> iterator() {
			return Iterators.unmodifiableIterator(super.iterator());
		}

		@Override
		public Set<String> getBindingNames() {
			return bindingNames;
		}
	}
}
