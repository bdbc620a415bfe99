package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.api.Remover;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.GraphImpl;

/**
 * <p>Default implementation of a {@link com.clarkparsia.stardog.api.Remover}.</p>
 *
 * <p>Instances of this implementation are are created for a specific underlying {@link AbstractConnection}
 * and all removes performed using this class are performed on/within the context of that connection.</p>
 *
 *
 */
public final class RemoverImpl implements Remover {
	/**
	 * RDF Factory class for creating statements and such.
	 */
	private final static ValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * Back link to the connection this was created from.
	 */
	private AbstractConnection connection = null;

	public RemoverImpl(AbstractConnection connection) {
		this.connection = connection;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#statement(org.openrdf.model.Statement)
	 */
	public Remover statement(Statement statement) throws StardogException {
		// getContext() is passed as a one-element array, so a null context arrives as an array
		// holding null, not as an empty array.
		return statements(statement.getSubject(), statement.getPredicate(), statement.getObject(), statement.getContext());
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#statements(org.openrdf.model.Resource, org.openrdf.model.URI, org.openrdf.model.Value, org.openrdf.model.Resource[])
	 */
	public Remover statements(final Resource subject, final URI predicate, final Value object, final Resource... context) throws
		StardogException {
		checkOpen();

		// if s, p and o are all null, clear the given contexts, or everything when no context is given
		// if s, p and o are all bound, remove exactly those statements
		// otherwise look up the matching statements and remove them
		if (subject == null && predicate == null && object == null) {
			if (context == null || context.length == 0) {
				all();
			}
			else {
				for (Resource ctx : context) {
					// Each context is queued as its own whole-context removal.
					context(ctx);
				}
			}
		}
		else if (subject != null && predicate != null && object != null) {
			// All three bound: no lookup is needed. One statement per given context is queued, all
			// in a single change.
			Graph graph = new GraphImpl();

			if (context != null && context.length != 0) {
				for (Resource ctx : context) {
					graph.add(valueFactory.createStatement(subject, predicate, object, ctx));
				}
			}
			else {
				graph.add(valueFactory.createStatement(subject, predicate, object));
			}

			connection.addChange(Change.remove(new MemoryStatementSource(graph)));
		}
		else {
			// Partly bound: matching statements are fetched now, through a getter on this same
			// connection, and the result is queued.
			Getter getter = connection.get().subject(subject).predicate(predicate).object(object);

			if (context != null && context.length > 0) {
				for (Resource ctx : context) {
					// Only the getter's context changes each pass; each context yields its own
					// change.
					getter.context(ctx);

					connection.addChange(Change.remove(new MemoryStatementSource(getter.graph())));
				}
			}
			else {
				connection.addChange(Change.remove(new MemoryStatementSource(getter.graph())));
			}
		}

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#context(org.openrdf.model.Resource)
	 */
	public Remover context(Resource ctx) throws StardogException {
		// Unlike statements() and graph(), this does not check that the connection is open.
		connection.addChange(Change.remove(ctx));

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#graph(org.openrdf.model.Graph, org.openrdf.model.Resource[])
	 */
	public Remover graph(final Graph graph, final Resource... contexts) throws StardogException {
		checkOpen();

		Graph rem = Graphs.newGraph();

		if (contexts != null && contexts.length > 0) {
			for (Resource context : contexts) {
				// The graph is copied once per context with that context applied. For example, 3
				// statements and 2 contexts queue 6 statements.
				rem.addAll(Graphs.withContext(graph, context));
			}
		}
		else {
			// Without contexts, statements keep whatever context they already carry.
			rem.addAll(graph);
		}

		connection.addChange(Change.remove(new MemoryStatementSource(rem)));

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#all()
	 */
	public Remover all() throws StardogException {
		connection.addChange(Change.remove(true));

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#query(com.clarkparsia.stardog.api.Query)
	 */
	public Remover query(Query query) throws StardogException {
		connection.addChange(Change.remove(query));

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Remover#io()
	 */
	public IO io() throws StardogException {
		// Every source parsed by the returned IO is queued as a removal through RemoveListener.
		return new IOImpl(connection, new RemoveListener());
	}

	private void checkOpen() throws StardogException {
		if (!connection.isOpen()) {
			throw new IllegalStateException("Enclosing connection has been closed, cannot complete remove operation");
		}
	}

	/**
	 * An IO listener which removes statements/batches when new data arrives.
	 */
	private class RemoveListener implements IOImpl.IOListener {
		/**
		 * @see com.clarkparsia.stardog.api.impl.IOImpl.IOListener#accept(com.clarkparsia.stardog.rdf.StatementSource)
		 */
		public void accept(StatementSource theSource) throws StardogException {
				connection.addChange(Change.remove(theSource));
		}
	}

}
