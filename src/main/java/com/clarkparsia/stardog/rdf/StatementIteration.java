package com.clarkparsia.stardog.rdf;

import com.clarkparsia.common.iterations.Iteration;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * A basic RDF statement iterator.  This is like a tuple iteration except for RDF statements, additionally it
 * also tracks namespace declarations related to the statements that have been returned.
 * @param <E> the type of exception that can be thrown while looping the iterator
 */
public interface StatementIteration<E extends Exception> extends Iteration<Statement, E> {

	/**
	 * Declared here so that a raw StatementIteration still returns a Statement.
	 */
	@Override
	public Statement next() throws E;

    /**
     * Return the set of namespaces that are associated with the data returned via the iterator. Note that the
     * namespaces returned may be different depending on when you call the method.  That is iterators will keep
     * an internal cache of namespaces that have been seen during iteration be returned to the calling code
     *
     * @return the set of namespaces seen so far via the iterator
     */
    public Iterable<Namespace> namespaces();
}
