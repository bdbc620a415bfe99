package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnionPlanNode;

/**
 * <p>
 * Gives every union the sort order that both of its arguments deliver. When both arrive sorted on a common variable
 * the union merges them and stays sorted on it, so a join above can still merge; otherwise the union is unsorted and
 * simply concatenates. An empty argument adds nothing, so the union takes the order of the other one.
 * </p>
 */
public final class SortedUnionOptimizer extends AbstractPlanNodeOptimizer {
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(final UnionPlanNode theNode) {
				final UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();
				binaryVisit(theNode, aBuilder);

				final PlanNode aLeft = aBuilder.getLeft();
				final PlanNode aRight = aBuilder.getRight();

				final SortType aSortType;
				if (aLeft.getType() == OperatorType.Empty) {
					aSortType = sortOf(aRight);
				}
				else if (aRight.getType() == OperatorType.Empty) {
					aSortType = sortOf(aLeft);
				}
				else if (sortOf(aLeft).isSorted() && sortOf(aRight).isSorted()) {
					aSortType = sortOf(aLeft).intersect(sortOf(aRight));
				}
				else {
					aSortType = SortType.UNSORTED;
				}

				// only a sort on variables can be merged; a sort on an expression is not kept
				aBuilder.sort(aSortType.isSorted() && aSortType.getSingleSortKey() >= 0 ? aSortType : SortType.UNSORTED);

				return aBuilder.build();
			}
		};
	}

	private static SortType sortOf(final PlanNode theNode) {
		return theNode.getSortType() == null ? SortType.UNSORTED : theNode.getSortType();
	}
}
