/*
 * Rewrites inner joins in a plan tree so that a QSQ reasoning node on either side absorbs the
 * join, by rebuilding the reasoning node with the other side as its argument. A join that is outer
 * or right outer, or has no QSQ side, is rebuilt with its children visited.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;

/**
 * ConvertReasoningJoin
 * <p>
 * This optimizer converts a JoinPlanNode to a ReasoningPlanNode if
 * one of the joins arguments is a ReasoningPlanNode.
 * This is currently only true for QSQReasoning type nodes.
 * </p>
 *
 */
public final class ConvertReasoningJoin extends AbstractPlanNodeOptimizer {

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		// A new visitor for each call keeps the tree rebuilt by one optimize call apart from any
		// other.
		return new ReasoningJoinVisitor();
	}

	private final class ReasoningJoinVisitor extends TransformingPlanNodeVisitor {
		private ReasoningJoinVisitor() {
		}
		
		private ReasoningPlanNode findReasoningNode(final PlanNode theNode) {
			// Looks through one SortPlanNode wrapper; when the reasoning node is found there, the
			// rewrite uses the reasoning node itself and does not keep the sort.
			final PlanNode aCheckNode = (theNode instanceof SortPlanNode
			                             ? ((SortPlanNode) theNode).getArg() : theNode);

			if (!(aCheckNode instanceof ReasoningPlanNode)) {
				return null;
			}

			final ReasoningPlanNode aReason = (ReasoningPlanNode) aCheckNode;

			//only QSQ reasoning nodes take over the join
			switch (aReason.getReasoningOpType()) {
				case QSQ:
					return aReason;
				default:
					return null;
			}
		}

		@Override
		protected PlanNode transform(JoinPlanNode theJoinNode) {
			final PlanNode aLeft = theJoinNode.getLeft();
			final PlanNode aRight = theJoinNode.getRight();

			final ReasoningPlanNode aLeftReason = findReasoningNode(aLeft);
			final ReasoningPlanNode aRightReason = findReasoningNode(aRight);

			// Outer and right-outer joins always take the else branch, even when one side is a QSQ
			// reasoning node.
			if (!theJoinNode.isOuter() && !theJoinNode.isRightOuter()
			    && (aLeftReason != null || aRightReason != null)) {
				// If both sides qualify, the left reasoning node wins and the whole right side,
				// with its own reasoning node, becomes its argument.
				final ReasoningPlanNode aReason = (aLeftReason != null ? aLeftReason : aRightReason);
				final PlanNode aOther = (aLeftReason == null ? aLeft : aRight);

				// Unlike the else branch, this branch does not call binaryVisit, so the other side
				// is passed in as it stands.
				return aReason.toBuilder().arg(aOther).build();
			}
			else {
				final JoinPlanNode.JoinNodeBuilder aBuilder = theJoinNode.toBuilder();
				// binaryVisit rewrites both children into the builder before the join is rebuilt.
				binaryVisit(theJoinNode, aBuilder);
				return aBuilder.build();
			}
		}
	}
}
