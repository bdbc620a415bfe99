package com.clarkparsia.stardog.plan;

/**
 * The operator a ReasoningPlanNode runs. The order of the constants fixes their ordinal values.
 */
public enum ReasoningOperatorType {
	/**
	 * used for closing all connected paths over subclass axioms to a
	 * more recently defined superclass (i.e., one in the original "terminal" variable binding)
	 */
	Hybrid_Type_Direct,
	/**
	 * used for closing all connected paths over subclass axioms to SOME class in the original
	 * stream of terminal variables
	 */
	Hybrid_Type,
	/**
	 * used for closing all connected paths over subPropertyOf axioms to a more recently defined
	 * property in the original stream of terminal variables
	 */
	Hybrid_Property,
	/**
	 * used for traversing over the TBox TC
	 */
	TBox,

	TOP,
	QSQ
		;

}
