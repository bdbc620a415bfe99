/*
 * Singleton vocabulary of ICV namespace terms: query marks constraints stored as SPARQL text, and
 * Constraint is the rdf:type removed when reading constraint graphs.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.URI;

/**
 * Vocabulary terms of the ICV namespace.
 */
final class ICVVocab extends Vocabulary {

	private static final ICVVocab INSTANCE = new ICVVocab();

	public final URI query = term("query");

	public final URI Constraint = term("Constraint");

	private ICVVocab() {
		super("http://icv.stardog.com/");
	}

	public static ICVVocab ontology() {
		return INSTANCE;
	}
}
