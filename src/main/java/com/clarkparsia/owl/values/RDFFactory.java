/*
 * Adapts a Sesame ValueFactory to the RdfFactory interface. Literals, blank nodes and URIs are all
 * produced by the wrapped factory, and graphs are either passed through unchanged or created as
 * new in-memory GraphImpl instances. Variables, and reading or writing a graph in any syntax,
 * throw UnsupportedOperationException.
 */
package com.clarkparsia.owl.values;

import com.clarkparsia.rdf.factory.RdfFactory;
import com.clarkparsia.rdf.factory.RdfVocabulary;
import com.clarkparsia.rdf.io.syntax.RdfSyntax;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.GraphImpl;

/**
 * <p>{@link RdfFactory} of Sesame's model: values come from a Sesame {@link ValueFactory}, and a Sesame
 * {@link Graph} is its own view.</p>
 */
public final class RDFFactory implements RdfFactory<Graph, Statement, Value, Resource, URI, Graph> {

	/**
	 * The source of every value this factory returns.
	 */
	private final ValueFactory mValueFactory;

	/**
	 * Built from this instance during construction, so vocabulary terms come from the same value
	 * factory.
	 */
	private final RdfVocabulary<Value, Resource, URI> mVocabulary = new RdfVocabulary<Value, Resource, URI>(this);

	private RDFFactory(final ValueFactory theValueFactory) {
		mValueFactory = theValueFactory;
	}

	/**
	 * The only way to construct one, since the constructor is private; each call wraps the given
	 * factory in a new instance.
	 */
	public static RDFFactory create(final ValueFactory theValueFactory) {
		return new RDFFactory(theValueFactory);
	}

	@Override
	public Value createPlainLiteral(final String theLabel, final String theLanguage) {
		return mValueFactory.createLiteral(theLabel, theLanguage);
	}

	@Override
	public Value createPlainLiteral(final String theLabel) {
		return mValueFactory.createLiteral(theLabel);
	}

	@Override
	public Value createTypedLiteral(final String theLabel, final String theDatatype) {
		// The datatype string is made into a URI first; "2" with the xsd:nonNegativeInteger URI
		// gives that typed literal.
		return mValueFactory.createLiteral(theLabel, mValueFactory.createURI(theDatatype));
	}

	@Override
	public Resource createResource() {
		// Each call returns a new blank node, which StatementWriter relies on for distinct
		// restriction and list-cell nodes.
		return mValueFactory.createBNode();
	}

	@Override
	public Resource createResource(final String theUri) {
		return mValueFactory.createURI(theUri);
	}

	/**
	 * Sesame has no variables in its model: not supported
	 */
	@Override
	public Resource createVariable(final String theName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public URI createPredicate(final String theUri) {
		return mValueFactory.createURI(theUri);
	}

	@Override
	public RdfVocabulary<Value, Resource, URI> getVocabulary() {
		return mVocabulary;
	}

	@Override
	public Graph createGraph(final Graph theGraph) {
		// Returns the argument itself, without copying, since a Sesame graph is its own view.
		return theGraph;
	}

	@Override
	public Graph createNativeGraph() {
		return new GraphImpl();
	}

	@Override
	public void readGraph(final Graph theGraph, final InputStream theIn, final RdfSyntax theSyntax) throws UnsupportedOperationException {
		// Throws regardless of the syntax given, and so does the Reader variant.
		throw new UnsupportedOperationException();
	}

	@Override
	public void readGraph(final Graph theGraph, final Reader theIn, final RdfSyntax theSyntax) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeGraph(final Graph theGraph, final Writer theOut, final RdfSyntax theSyntax) throws UnsupportedOperationException {
		// Writing is not supported for any syntax either.
		throw new UnsupportedOperationException();
	}
}
