package com.clarkparsia.rdf.factory;

import com.clarkparsia.rdf.io.syntax.RdfSyntax;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * <p>Creates the RDF objects of one RDF library, so that the readers and writers of axioms can work on any of them.</p>
 *
 * @param <G> the library's own graph
 * @param <S> its statements
 * @param <V> its values
 * @param <R> its resources
 * @param <P> its predicates (URIs)
 * @param <RG> the graph view over a native graph that readers iterate over
 */
public interface RdfFactory<G, S, V, R, P, RG> {

	V createPlainLiteral(final String theLabel, final String theLanguage);

	V createPlainLiteral(final String theLabel);

	V createTypedLiteral(final String theLabel, final String theDatatype);

	/**
	 * @return a new blank node
	 */
	R createResource();

	R createResource(final String theUri);

	/**
	 * @return a resource standing for the named variable
	 */
	R createVariable(final String theName);

	P createPredicate(final String theUri);

	RdfVocabulary<V, R, P> getVocabulary();

	/**
	 * @return the view of the native graph as statements
	 */
	RG createGraph(final G theGraph);

	G createNativeGraph();

	void readGraph(final G theGraph, final InputStream theIn, final RdfSyntax theSyntax) throws UnsupportedOperationException;

	void readGraph(final G theGraph, final Reader theIn, final RdfSyntax theSyntax) throws UnsupportedOperationException;

	void writeGraph(final G theGraph, final Writer theOut, final RdfSyntax theSyntax) throws UnsupportedOperationException;
}
