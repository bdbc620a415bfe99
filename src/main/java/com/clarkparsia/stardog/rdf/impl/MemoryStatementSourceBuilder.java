package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;

/**
 * <p>Implementation of {@link StatementSource.Builder} which constructs a {@link StatementSource} backed by an in-memory list of statements.</p>
 */
public final class MemoryStatementSourceBuilder extends AbstractStatementSourceBuilder<Exception> {
	private final ImmutableList.Builder<Statement> builder = ImmutableList.builder();

	@Override
	public StatementSource.Builder<Exception> add(final Statement theStatement) {
		// Duplicates are kept, since the backing store is a list, not a set.
		builder.add(theStatement);
		mSize++;
		return this;
	}

	@Override
	public StatementSource.Builder<Exception> add(final Graph theGraph) {
		// Overridden to add the whole graph in one step; the size grows by the graph's statement
		// count.
		builder.addAll(theGraph);
		mSize += theGraph.size();
		return this;
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public StatementSource<Exception> build() {
		// The builder's contents are copied into an immutable list, so later adds do not change
		// sources that were already built.
		return new MemoryStatementSource(builder.build(), getContext());
	}
}
