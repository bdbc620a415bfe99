/*
 * Defines OWL 2 terms as URI constants, each made by term from the OWL namespace and a local name.
 * ALL collects these constants and more OWL 2 terms into one immutable set, which all() hands out.
 * Static fields initialize in textual order, so ALL must stay below the constants it lists: above
 * them it would read nulls, and Guava's ImmutableSet builder throws on null.
 */
package com.clarkparsia.openrdf.util;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.OWL;

/**
 * <p>Terms of the OWL 2 vocabulary which Sesame's {@link OWL} lacks, and some OWL terms used beside them.</p>
 */
public final class OWL2 {

	/**
	 * The top and bottom classes.
	 */
	public static final URI THING = term("Thing");
	public static final URI NOTHING = term("Nothing");

	/**
	 * The top object and data properties.
	 */
	public static final URI TOP_OBJECT_PROPERTY = term("topObjectProperty");
	public static final URI TOP_DATA_PROPERTY = term("topDataProperty");

	/**
	 * Property characteristics, used as the rdf:type of a property.
	 */
	public static final URI FUNCTIONALPROPERTY = term("FunctionalProperty");
	public static final URI INVERSEFUNCTIONALPROPERTY = term("InverseFunctionalProperty");
	public static final URI SYMMETRICPROPERTY = term("SymmetricProperty");
	public static final URI TRANSITIVEPROPERTY = term("TransitiveProperty");
	public static final URI ASYMMETRIC = term("AsymmetricProperty");
	public static final URI REFLEXIVE = term("ReflexiveProperty");
	public static final URI IRREFLEXIVE = term("IrreflexiveProperty");

	public static final URI PROPERTY_DISJOINT_WITH = term("propertyDisjointWith");

	public static final URI NAMED_INDIVIDUAL = term("NamedIndividual");

	/**
	 * onClass and onDataRange give the filler of a qualified cardinality restriction, whose number
	 * goes under one of the three cardinality terms below.
	 */
	public static final URI ON_CLASS = term("onClass");
	public static final URI ON_DATA_RANGE = term("onDataRange");

	public static final URI MIN_QUALIFIED_CARDINALITY = term("minQualifiedCardinality");
	public static final URI MAX_QUALIFIED_CARDINALITY = term("maxQualifiedCardinality");
	public static final URI QUALIFIED_CARDINALITY = term("qualifiedCardinality");

	/**
	 * The terms new in OWL 2, and the constants above
	 */
	private static final Set<URI> ALL = ImmutableSet.<URI>builder()
		.add(THING, NOTHING, TOP_OBJECT_PROPERTY, TOP_DATA_PROPERTY, FUNCTIONALPROPERTY, INVERSEFUNCTIONALPROPERTY,
		     SYMMETRICPROPERTY, TRANSITIVEPROPERTY, ASYMMETRIC, REFLEXIVE, IRREFLEXIVE, PROPERTY_DISJOINT_WITH)
		.add(term("AllDisjointClasses"), term("AllDisjointProperties"), term("Annotation"), term("Axiom"),
		     NAMED_INDIVIDUAL, term("NegativePropertyAssertion"))
		.add(term("annotatedProperty"), term("annotatedSource"), term("annotatedTarget"), term("assertionProperty"),
		     term("bottomDataProperty"), term("bottomObjectProperty"), term("datatypeComplementOf"),
		     term("disjointUnionOf"), term("hasKey"), term("hasSelf"), MAX_QUALIFIED_CARDINALITY,
		     term("members"), MIN_QUALIFIED_CARDINALITY, ON_CLASS, ON_DATA_RANGE,
		     term("onDatatype"), term("onProperties"), term("propertyChainAxiom"), QUALIFIED_CARDINALITY,
		     term("sourceIndividual"), term("targetIndividual"), term("targetValue"), term("withRestrictions"))
		.build();

	/**
	 * Only constants; no instances.
	 */
	private OWL2() {
	}

	/**
	 * Return all the terms of this vocabulary
	 *
	 * @return the terms
	 */
	public static Set<URI> all() {
		// Returns the same shared set on every call; as an ImmutableSet it throws on any attempt
		// to change it.
		return ALL;
	}

	/**
	 * Builds the URI with Values.uri from OWL.NAMESPACE and the local name, so term("Thing") gives
	 * owl:Thing.
	 */
	private static URI term(final String theLocalName) {
		return Values.uri(OWL.NAMESPACE, theLocalName);
	}
}
