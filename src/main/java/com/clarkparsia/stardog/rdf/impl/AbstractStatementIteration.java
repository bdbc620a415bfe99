package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;

/**
 * <p>Base class for implementing {@link StatementIteration}s</p>
 *
 * @see StatementIteration
 */
public abstract class AbstractStatementIteration<E extends Exception> implements StatementIteration<E>
{
	/**
	 * Returns an empty list
	 *
	 * @return the namespaces declared in the RDF stream.
	 */
	@Override
	public Iterable<Namespace> namespaces()
	{
		return ImmutableList.<Namespace>of();
	}
}
