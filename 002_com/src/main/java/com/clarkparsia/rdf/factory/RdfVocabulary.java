package com.clarkparsia.rdf.factory;

/**
 * <p>The RDF, RDFS and OWL terms made by one {@link RdfFactory}.</p>
 *
 * @param <V> the factory's values
 * @param <R> its resources
 * @param <P> its predicates
 */
public class RdfVocabulary<V, R, P> {

	private final RdfFactory<?, ?, V, R, P, ?> mFactory;

	public RdfVocabulary(final RdfFactory<?, ?, V, R, P, ?> theFactory) {
		mFactory = theFactory;
	}
}
