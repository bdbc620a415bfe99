package com.clarkparsia.rdf.io.syntax;

/**
 * <p>The RDF syntaxes an {@link com.clarkparsia.rdf.factory.RdfFactory} can read and write.</p>
 */
public enum RdfSyntax {
	RDFXML,
	TURTLE
}
