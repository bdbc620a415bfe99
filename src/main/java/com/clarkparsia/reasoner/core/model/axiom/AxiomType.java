package com.clarkparsia.reasoner.core.model.axiom;

/**
 * <p>The kinds of {@link Axiom}s, with the arguments each takes. Whether a property axiom is about
 * object or data properties follows from the kind of its arguments.</p>
 */
public enum AxiomType {
	/** SubClassOf(sub, super), SubPropertyOf(sub, super) */
	SUB_OF,
	/** the super is a parent of the sub: no other one lies strictly between them */
	DIRECT_SUB_OF,
	/** the sub is below the super and not equivalent to it */
	STRICT_SUB_OF,
	/** EquivalentClasses(a, b), EquivalentProperties(a, b) */
	EQUIVALENT,
	/** DisjointClasses(a, b), DisjointProperties(a, b) */
	DISJOINT,
	/** InverseOf(p, q) */
	INVERSE,
	/** Domain(property, class) */
	DOMAIN,
	/** Range(property, class or datatype) */
	RANGE,
	/** Functional(property) */
	FUNCTIONAL,
	/** InverseFunctional(property) */
	INVERSE_FUNCTIONAL,
	/** Symmetric(property) */
	SYMMETRIC,
	/** Asymmetric(property) */
	ASYMMETRIC,
	/** Transitive(property) */
	TRANSITIVE,
	/** Reflexive(property) */
	REFLEXIVE,
	/** Irreflexive(property) */
	IRREFLEXIVE,
	/** Type(individual, class) */
	TYPE,
	/** DirectType(individual, class): the class is one of the most specific types */
	DIRECT_TYPE,
	/** PropertyValue(subject, property, object or literal) */
	PROPERTY_VALUE,
	/** Declaration(entity) */
	DECLARATION
}
