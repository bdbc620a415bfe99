package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementSource;

import org.openrdf.model.Resource;

/**
 * <p>Implementation of a {@link StatementSource} that overrides the context for the statement source.</p>
 */
public final class ContextOverrideStatementSource<E extends Exception> extends DelegatingStatementSource<E> {
	/**
	 * Only the source-level context is replaced; the statements themselves pass through unchanged,
	 * with their own contexts.
	 */
	private final Resource context;
	
	public ContextOverrideStatementSource(final StatementSource<E> source, final Resource context) {
		super(source);
		this.context = context;
	}

	@Override
	public Resource getContext() {
		return context;
	}
}
