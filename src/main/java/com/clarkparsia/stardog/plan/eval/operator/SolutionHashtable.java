/*
 * Iterable hash table of solutions that can be counted and tested for membership, and queried with
 * a solution and a precomputed hash for matching solutions.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.SupportsIteration;

public interface SolutionHashtable extends SupportsIteration<Solution, OperatorException> {

	public void add(Solution s);

	public int size();

	public Iteration<Solution, OperatorException> get(Solution s, int hash);

	public boolean contains(Solution s);
}
