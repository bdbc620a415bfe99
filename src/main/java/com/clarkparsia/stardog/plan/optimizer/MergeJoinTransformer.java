package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * <p>
 * Turns a hash join into a merge join when both of its arguments arrive sorted on its join key, as the scan orders
 * chosen for the join keys often make them. Children are transformed first, so a merge join below, which keeps its
 * output sorted on its key, can let its parent merge too.
 * </p>
 */
public final class MergeJoinTransformer extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final JoinPlanNode theNode) {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				if (aBuilder.getJoinType() == JoinType.Hash
				    && OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aBuilder.getLeft(), aBuilder.getRight())) {
					aBuilder.merge();
				}

				return aBuilder.build();
			}
		};
	}
}
