/*
 * Iterates solutions with hasNext, next and peek, and can skip ahead to a solution matching a
 * pattern under a comparator. It also accepts visitors for tree walks.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.eval.operator.impl.SolutionComparator;

public interface Operator extends SolutionIteration {

	void accept(OperatorVisitor visitor);

	@Override
	void close() throws OperatorException;

	@Override
	boolean hasNext() throws OperatorException;

	Solution next() throws OperatorException;

	Solution peek() throws OperatorException;

	Solution skipTo(Solution pattern, SolutionComparator comparator) throws OperatorException;
}
