/*
 * Passes statements(), getContext() and close() straight to a wrapped source, so a subclass can
 * replace one call and keep the rest.
 */
package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;

import org.openrdf.model.Resource;

/**
 * <p>A {@link StatementSource} which forwards all calls to another statement source.</p>
 */
public class DelegatingStatementSource<E extends Exception> implements StatementSource<E> {

	private final StatementSource<E> source;
	
	public DelegatingStatementSource(final StatementSource<E> source) {
		this.source = source;
	}
	
	protected StatementSource getSource() {
		return source;
	}
	
	@Override
	public StatementIteration<E> statements() throws E {
		return source.statements();
	}

	/**
	 * ContextOverrideStatementSource replaces only this call, so the statements it hands out still
	 * come unchanged from the wrapped source.
	 */
	@Override
	public Resource getContext() {
		return source.getContext();
	}

	@Override
	public void close() throws E {
		source.close();
	}
}
