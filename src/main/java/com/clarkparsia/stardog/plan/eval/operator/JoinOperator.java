package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

/**
 * <p>Interface for all join operators.</p>
 * 
 */
public interface JoinOperator extends BinaryOperator {

	/**
	 * <p>Whether the join is OPTIONAL or not.</p>
	 * 
	 * @return
	 */
	public boolean isOuter();

	/**
	 * Extra join condition. For outer joins, OpVarsCollector counts only left-side variables as
	 * assured.
	 */
	public ValueProvider getCondition();
}
