package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.rdf.StatementIteration;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;

/**
 * <p>A simple {@link StatementSource} that is backed by a collection of statements in memory.</p>
 *
 * @see StatementSource
 */
public final class MemoryStatementSource extends BaseStatementSource<Exception> {

	/**
	 * The backing statements
	 */
	private Iterable<Statement> statements;

	/**
	 * The context of the statements
	 */
	private Resource context = null;

	/**
	 * Create a new MemoryStatementSource
	 *
	 * @param s the statement subject
	 * @param p the statement predicate
	 * @param o the statement object
	 */
	public MemoryStatementSource(final Resource s, final URI p, final Value o) {
		// A single triple is wrapped in a one-statement graph with no context.
		this(new StatementImpl(s, p, o));
	}

	/**
	 * Create a new MemoryStatementSource
	 * 
	 * @param stmt the statement to store in memory
	 */
	public MemoryStatementSource(final Statement stmt) {
		this(Graphs.newGraph(stmt));
	}

	/**
	 * Create a new MemoryStatementSource
	 * 
	 * @param theStatements the statements to be stored in memory
	 */
	public MemoryStatementSource(final Iterable<Statement> theStatements) {
		this(theStatements, null);
	}

	/**
	 * Create a new MemoryStatementSource
	 * 
	 * @param theStatements the statements to be stored in memory
	 * @param theContext the context of the statements
	 */
	public MemoryStatementSource(final Iterable<Statement> theStatements, final Resource theContext) {
		statements = theStatements;
		context = theContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatementIteration<Exception> statements() {
		// Each call starts a new pass over the same iterable, so it must not be called after close
		// has released it.
		return new GraphStatementIteration(statements);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Drops the reference so the statements can be collected; the source is unusable
		// afterwards.
		statements = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return context;
	}
}
