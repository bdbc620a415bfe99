package com.clarkparsia.stardog.reasoning.blackout;

/**
 * <p>A read-only view of an RDF graph as the statements it holds.</p>
 *
 * @param <S> the type of the statements
 */
/* package */ interface RdfGraph<S> extends Iterable<S> {
}
