package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A variable of a query over the model. It stands in an axiom where an individual
 * ({@link IndividualVariable}) or a literal ({@link LiteralVariable}) would, so that the axiom becomes an atom
 * of the query.</p>
 */
public interface Variable {

	/**
	 * The name of the variable, without the leading <code>?</code>.
	 *
	 * @return the name
	 */
	String getName();
}
