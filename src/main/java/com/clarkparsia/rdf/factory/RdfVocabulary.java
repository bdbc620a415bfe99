package com.clarkparsia.rdf.factory;

/**
 * <p>The RDF, RDFS and OWL terms made by one {@link RdfFactory}. No caller reads a term from it, so it holds
 * none.</p>
 *
 * @param <V> the factory's values
 * @param <R> its resources
 * @param <P> its predicates
 */
public class RdfVocabulary<V, R, P> {

	/**
	 * @param theFactory the factory making the terms
	 */
	public RdfVocabulary(final RdfFactory<?, ?, V, R, P, ?> theFactory) {
	}
}
