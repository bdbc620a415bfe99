/*
 * Walks an in-memory collection of statements once, through a single iterator taken when the
 * iteration is built. It declares no namespaces and has nothing to release on close.
 */
package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>Exposes the statements in an RDF Graph as a {@link StatementIteration}.</p>
 */
public class GraphStatementIteration implements StatementIteration<Exception> {

	private Iterator<Statement> iterator;

	GraphStatementIteration(final Iterable<Statement> theIterator) {
		this(theIterator.iterator());
	}

	private GraphStatementIteration(final Iterator<Statement> theIterator) {
		iterator = theIterator;
	}

	@Override
	public Iterable<Namespace> namespaces() {
		return ImmutableList.of();
	}

	@Override
	public Statement next() throws IOException {
		// Past the end this throws the iterator's NoSuchElementException rather than an
		// IOException, so callers should check hasNext() first.
		return iterator.next();
	}

	@Override
	public boolean hasNext() throws IOException {
		return iterator.hasNext();
	}

	@Override
	public void close() throws IOException {
		// nothing to do
	}
}
