package com.clarkparsia.owl.api.model.expression;

/**
 * <p>A class.</p>
 */
public interface ClassExpression extends Expression {

	/**
	 * @return true for a named class
	 */
	boolean isAtomic();
}
