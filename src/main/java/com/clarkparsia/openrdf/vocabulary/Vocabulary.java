package com.clarkparsia.openrdf.vocabulary;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

/**
 * <p>Base class for an RDF vocabulary: the terms of a single namespace. Subclasses declare their terms as fields
 * initialized with {@link #term}.</p>
 */
public class Vocabulary {

	private final String mNamespace;

	private final ValueFactory mValueFactory;

	/**
	 * Create a vocabulary whose terms are created by the Stardog value factory
	 *
	 * @param theNamespace the namespace of the terms
	 */
	public Vocabulary(final String theNamespace) {
		this(theNamespace, StardogValueFactory.instance());
	}

	/**
	 * Create a vocabulary
	 *
	 * @param theNamespace the namespace of the terms
	 * @param theValueFactory the factory which creates the terms
	 */
	public Vocabulary(final String theNamespace, final ValueFactory theValueFactory) {
		mNamespace = theNamespace;
		mValueFactory = theValueFactory;
	}

	/**
	 * Return the term of this vocabulary with the given local name
	 *
	 * @param theLocalName the local name
	 * @return the term: the namespace followed by the local name
	 */
	public URI term(final String theLocalName) {
		return mValueFactory.createURI(mNamespace + theLocalName);
	}
}
