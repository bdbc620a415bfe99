package com.clarkparsia.owl.translation;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.OWL;

/**
 * <p>The OWL 2 terms of the RDF mapping that Sesame's OWL vocabulary lacks.</p>
 */
final class OwlTerms {

	static final URI NAMED_INDIVIDUAL = term("NamedIndividual");

	static final URI ON_CLASS = term("onClass");

	static final URI ON_DATA_RANGE = term("onDataRange");

	static final URI MIN_QUALIFIED_CARDINALITY = term("minQualifiedCardinality");

	static final URI MAX_QUALIFIED_CARDINALITY = term("maxQualifiedCardinality");

	static final URI QUALIFIED_CARDINALITY = term("qualifiedCardinality");

	private OwlTerms() {
	}

	private static URI term(final String theName) {
		return new URIImpl(OWL.NAMESPACE + theName);
	}
}
