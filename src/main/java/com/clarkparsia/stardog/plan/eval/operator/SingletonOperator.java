package com.clarkparsia.stardog.plan.eval.operator;

/**
 * <p>
 * Common interface for all operators that have a single solution in their {@link SolutionSequence}
 * </p>
 * 
 */
public interface SingletonOperator extends Operator {

	/**
	 * <p>
	 * Returns the one solution in this operator's solution sequence
	 * </p>
	 * 
	 * @return the one solution in this operator's solution sequence
	 */
	public Solution getSolution();
}
