package com.clarkparsia.stardog.plan.eval.operator;

/**
 * Each table it creates is keyed on a fixed set of variable IDs chosen at creation time.
 */
public interface SolutionHashtableFactory {

	/**
	 * Creates a new SolutionHashtable with the expectation that inserted solutions and lookups will
	 * have variables in <code>keyVars</code> set.
	 * 
	 * @param keyVars
	 *            the variables expected to be set in inserted and lookup solutions.
	 * @return the new solution table.
	 */
	public SolutionHashtable create(int[] keyVars);
}
