package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.rdf.factory.RdfFactory;
import com.clarkparsia.rdf.factory.RdfVocabulary;
import com.clarkparsia.rdf.io.syntax.RdfSyntax;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;

/* package */
final class IndexRDFFactory implements RdfFactory<IndexReader, Statement, Value, org.openrdf.model.Resource, URI, RdfGraph<Statement>> {

	/**
	 * Only RDF/XML and Turtle are mapped; a lookup for any other syntax returns null.
	 */
	public static final Map<RdfSyntax, RDFFormat> SYNTAX_MAPPING = ImmutableMap.of(RdfSyntax.RDFXML, RDFFormat.RDFXML,
																			RdfSyntax.TURTLE, RDFFormat.TURTLE);


	/**
	 * The Sesame value factory.
	 */
	private final StardogValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * The RDF vocabulary implementation.
	 */
	private final RdfVocabulary<Value, org.openrdf.model.Resource, URI> vocabulary = new RdfVocabulary<Value, org.openrdf.model.Resource, URI>(this);

	private final long[] contexts;

	/**
	 * Create a new IndexRDFFactory.
	 */
	private IndexRDFFactory(final long[] theContexts) {
		// The array is kept by reference, so later changes by the caller show through in every
		// graph this factory creates.
		this.contexts = theContexts;
	}

	/**
	 * Create a new instance of this factory for the default context (context is -1).
	 *
	 * @return the factory instance
	 */
	public static IndexRDFFactory defaultContext() {
		// A one-element array holding -1, the default context as the doc above states.
		return ofContexts(new long[]{ Long.valueOf(-1) });
	}

	/**
	 * Create a new instance of this factory with given contexts.
	 *
	 * @param contexts contexts to read data from
	 * @return the factory instance
	 */
	public static IndexRDFFactory ofContexts(final long[] contexts) {
		return new IndexRDFFactory(contexts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value createPlainLiteral(final String str, final String language) {
		return valueFactory.createLiteral(str, language);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value createPlainLiteral(final String str) {
		return valueFactory.createLiteral(str);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public org.openrdf.model.Resource createVariable(final String theName) {
		// Always throws; this factory creates only literals, blank nodes and URIs.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value createTypedLiteral(final String theLabel, final String theDatatype) {
		// The datatype string is turned into a URI before the literal is built.
		return valueFactory.createLiteral(theLabel, valueFactory.createURI(theDatatype));
	}

	@Override
	public org.openrdf.model.Resource createResource() {
		// With no name, the resource is a fresh blank node; the String overload makes a URI
		// instead.
		return valueFactory.createBNode();
	}

	@Override
	public URI createPredicate(final String theUri) {
		return valueFactory.createURI(theUri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public org.openrdf.model.Resource createResource(final String theUri) {
		return valueFactory.createURI(theUri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RdfVocabulary<Value, org.openrdf.model.Resource, URI> getVocabulary() {
		return vocabulary;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexGraph createGraph(final IndexReader reader) {
		// Each graph reads only from this factory's contexts, and all such graphs share the one
		// array.
		return new IndexGraph(this, reader, contexts);
	}

	/**
	 * RDF graph reading/writing not supported.
	 */
	@Override
	public void readGraph(final IndexReader graph, final InputStream in, final RdfSyntax syntax)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * RDF graph reading/writing not supported.
	 */
	@Override
	public void readGraph(final IndexReader graph, final Reader in, final RdfSyntax syntax)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * RDF graph reading/writing not supported.
	 */
	@Override
	public void writeGraph(final IndexReader graph, final Writer out, final RdfSyntax syntax)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Native, in-memory graph not supported.
	 */
	@Override
	public IndexReader createNativeGraph() {
		throw new UnsupportedOperationException();
	}
}
