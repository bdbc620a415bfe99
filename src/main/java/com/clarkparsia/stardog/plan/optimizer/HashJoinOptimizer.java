package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * Makes sure every hash join has a key it can hash on: a variable assured on both of its arguments. A hash join
 * without one gets the shared variable with the highest count in the query; when the arguments share none, the join
 * becomes a nested loop join.
 * </p>
 */
public final class HashJoinOptimizer extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final JoinPlanNode theNode) {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				if (aBuilder.getJoinType() == JoinType.Hash
				    && !OptimizerUtil.getCommonVars(aBuilder.getLeft(), aBuilder.getRight()).contains(aBuilder.getJoinKey())) {
					final int aKey = OptimizerUtil.selectJoinVar(theVarsInfo, aBuilder.getLeft(), aBuilder.getRight());

					if (aKey == JoinPlanNode.NO_JOIN_KEY) {
						aBuilder.loop();
					}

					aBuilder.joinKey(aKey);
				}

				return aBuilder.build();
			}
		};
	}
}
