package com.clarkparsia.reasoner.factory;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

/**
 * <p>The RDF terms the reasoner reads beyond those of RDF, RDFS and OWL.</p>
 */
public final class OWLVocabulary {

	/**
	 * The namespace of the reasoner's query terms
	 */
	public static final String NS = "http://pellet.owldl.com/ns/sdle#";

	/**
	 * <code>x sdle:directType C</code>: C is one of the most specific classes of x
	 */
	public final Term directType = new Term(NS + "directType");

	OWLVocabulary() {
	}

	/**
	 * <p>A term of the vocabulary.</p>
	 */
	public static final class Term {

		private final URI mURI;

		Term(final String theURI) {
			mURI = new URIImpl(theURI);
		}

		public URI getURI() {
			return mURI;
		}
	}
}
