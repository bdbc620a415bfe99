/*
 * Declares an iteration over Solution values whose steps can throw OperatorException and which
 * also reports a SortType.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.plan.SortType;

public interface SolutionIteration extends Iteration<Solution, OperatorException> {

	/**
	 * Equal to Integer.MAX_VALUE, the largest int value.
	 */
	public static final int COMPLEX_SORTING = Integer.MAX_VALUE;

	public SortType getSortType();
}
