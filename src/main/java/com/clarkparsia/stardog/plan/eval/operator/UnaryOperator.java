package com.clarkparsia.stardog.plan.eval.operator;

/**
 * Operator with a single input, reached through getArg.
 */
public interface UnaryOperator extends Operator {

	/**
	 * @return the argument of this operator, may be null
	 */
	public Operator getArg();
}
