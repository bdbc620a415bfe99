package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.PlanNode;

import java.util.List;

/**
 * <p>Interface defining how to take an unordered list of plan join's and pick an optimal order</p>
 *
 */
interface JoinOrderOptimizer
{
	/**
	 * Returns one plan node that joins all of theNodes.
	 */
	PlanNode orderJoins(List<PlanNode> theNodes, SelectivityStatistics theStats);
}
