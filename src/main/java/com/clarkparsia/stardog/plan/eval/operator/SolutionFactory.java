package com.clarkparsia.stardog.plan.eval.operator;

/**
 * Creates solutions either sized by variable count or built from existing encoded values.
 */
public interface SolutionFactory {

	/**
	 * Creates a new solution that can store the values for the variables.
	 * 
	 * @param vars
	 * @return
	 */
	Solution newSolution(int vars);

	/**
	 * Creates a new solution that can contain the values in vars (to save unnecessary
	 * allocations).
	 * 
	 * @param vars
	 * @return
	 */
	Solution newSolution(long[] vars);

}
