package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.JoinType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * FixJoinType
 * <p>
 * Turns hash joins into merge joins where a merge join is possible, and merge joins into hash joins where it is not.
 * </p>
 *
 */
public final class FixJoinType extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new JoinTypeVisitor();
	}

	private final class JoinTypeVisitor extends TransformingPlanNodeVisitor {
		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			// Children are rewritten first, so canMerge sees the rewritten left and right.
			final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			//...visit the children of this join
			binaryVisit(theNode, aBuilder);

			//...make sure this join is the right join type
			final boolean canMerge = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aBuilder.getLeft(), aBuilder.getRight());
	
			// Only Hash and Merge are switched. Other join types are left as they are.
			if (aBuilder.getJoinType() == JoinType.Hash && canMerge) {
				aBuilder.merge();
			}
			else if (aBuilder.getJoinType() == JoinType.Merge && !canMerge) {
				aBuilder.hash();
			}

			return aBuilder.build();
		}
	}
}
