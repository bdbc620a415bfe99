package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * Turns every join whose arguments share no assured variable into a nested loop join without a join key. Such a join
 * is a cross product, or joins on variables that may be unbound on one side; neither a hash nor a merge join has a
 * key to work on, so only the loop join, which compares every pair of solutions, can evaluate it.
 * </p>
 */
public final class LoopJoinOptimizer extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final JoinPlanNode theNode) {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				if (OptimizerUtil.getCommonVars(aBuilder.getLeft(), aBuilder.getRight()).isEmpty()) {
					aBuilder.loop().joinKey(JoinPlanNode.NO_JOIN_KEY);
				}

				return aBuilder.build();
			}
		};
	}
}
