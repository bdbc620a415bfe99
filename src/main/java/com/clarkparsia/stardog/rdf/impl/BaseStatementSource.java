package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementSource;

/**
 * <p>Base class of the {@link StatementSource}s of this package.</p>
 *
 * @param <E> the type of exception that can be thrown during iteration
 */
public abstract class BaseStatementSource<E extends Exception> implements StatementSource<E> {

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getContext() + "]";
	}
}
