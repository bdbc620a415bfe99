package com.clarkparsia.blackout;

/**
 * <p>The kinds of {@link Term}: variables, constants and literals as arguments, and the kinds of
 * atoms that clauses are made of.</p>
 */
public enum TermType {
	/** a variable argument */
	VARIABLE,
	/** a named or anonymous individual, or any other constant argument */
	INDIVIDUAL,
	/** a data value */
	LITERAL,
	/** a Skolem function term standing for an existentially implied individual */
	FUNCTION,
	/** C(x) for a named class C */
	CLASS_ASSERTION,
	/** C(x) for a class introduced by the clausification */
	AUXILIARY_CLASS_ASSERTION,
	/** P(x, y) for an object property P */
	OBJECT_PROPERTY_ASSERTION,
	/** P(x, v) for a data property P */
	DATA_PROPERTY_ASSERTION,
	/** TYPE(x, c) where the class is itself an argument */
	TYPE_ASSERTION,
	/** DIRECT_TYPE(x, c) */
	DIRECT_TYPE_ASSERTION,
	/** FACT(x, p, y) over an object property that is itself an argument */
	FACT_OP_ASSERTION,
	/** FACT(x, p, v) over a data property that is itself an argument */
	FACT_DP_ASSERTION,
	/** FACT(x, p, y) over any property that is itself an argument */
	FACT_PROPERTY_ASSERTION,
	/** a literal that is not of the given datatype */
	NEGATIVE_DATATYPE_ASSERTION,
	/** sameAs(x, y) */
	EQUALITY_PROPERTY,
	/** differentFrom(x, y) */
	INEQUALITY_PROPERTY,
	/** two literals that differ in value or datatype */
	INEQUALITY_LITERALS_PROPERTY_ASSERTION,
	/** a SWRL built-in or filter test */
	BUILT_IN,
	/** a SWRL built-in that binds its first argument */
	BIND,
	/** the head of a query clause */
	QUERY_HEAD,
	/** the view of an intensional predicate */
	VIEW
}
