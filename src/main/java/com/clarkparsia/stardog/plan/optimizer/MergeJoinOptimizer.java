package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * For a hash join that cannot merge on its own key, looks for another variable shared by both arguments on which both
 * arrive sorted; when there is one, the join takes it as its key and becomes a merge join, which needs neither a hash
 * table nor a pass over all of one argument.
 * </p>
 */
public final class MergeJoinOptimizer extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final JoinPlanNode theNode) {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				if (aBuilder.getJoinType() == JoinType.Hash
				    && !OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aBuilder.getLeft(), aBuilder.getRight())) {
					for (int aVar : OptimizerUtil.getCommonVars(aBuilder.getLeft(), aBuilder.getRight())) {
						if (OptimizerUtil.canMergeJoin(aVar, aBuilder.getLeft(), aBuilder.getRight())) {
							aBuilder.joinKey(aVar).merge();
							break;
						}
					}
				}

				return aBuilder.build();
			}
		};
	}
}
