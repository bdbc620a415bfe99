/*
 * Forwards every describe call unchanged to the wrapped DescribeStrategy, returning its Graph and
 * passing its IndexingException through.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;

import org.openrdf.model.Graph;
import org.openrdf.model.Value;

public class DelegatingDescribeStrategy implements DescribeStrategy {

	private final DescribeStrategy delegate;

	public DelegatingDescribeStrategy(final DescribeStrategy delegate) {
		this.delegate = delegate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Graph describe(final IndexReader db, final Value lit) throws IndexingException {
		return delegate.describe(db, lit);
	}
}
