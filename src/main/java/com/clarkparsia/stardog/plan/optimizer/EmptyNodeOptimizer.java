package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.BinaryPlanNode;
import com.clarkparsia.stardog.plan.BinaryPlanNodeBuilder;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.OuterType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.UnaryPlanNodeBuilder;
import com.clarkparsia.stardog.plan.UnionPlanNode;

import java.util.EnumSet;
import java.util.Set;

/**
 * <p>
 * Propagates empty nodes up the plan, bottom up, removing the parts whose result is known to be empty:
 * </p>
 * <ul>
 *     <li>a join is empty when a required argument is; an empty optional argument leaves the required one</li>
 *     <li>a union with an empty argument is its other argument</li>
 *     <li>a minus is empty with an empty left argument and is its left argument with an empty right one</li>
 *     <li>filters, binds, orders, sorts, distinct, reduced and slices of an empty node are empty</li>
 * </ul>
 * <p>
 * Projections and groups are kept: a projection names the variables of the result, and a group without keys has a
 * solution even for no input.
 * </p>
 */
public final class EmptyNodeOptimizer extends AbstractPlanNodeOptimizer {

	private static final Set<OperatorType> EMPTY_OF_EMPTY = EnumSet.of(OperatorType.Filter, OperatorType.Bind, OperatorType.Order,
	                                                                   OperatorType.Sort, OperatorType.Distinct, OperatorType.Reduced,
	                                                                   OperatorType.Slice);

	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarsInfo) {
		return new EmptyVisitor();
	}

	private static boolean isEmpty(final PlanNode theNode) {
		return theNode.getType() == OperatorType.Empty;
	}

	private static final class EmptyVisitor extends TransformingPlanNodeVisitor {

		@Override
		protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
			final UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
			unaryVisit(theNode, aBuilder);

			if (EMPTY_OF_EMPTY.contains(theNode.getType()) && aBuilder.getArg() != null && isEmpty(aBuilder.getArg())) {
				return PlanNodes.empty();
			}

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			binaryVisit(theNode, aBuilder);

			final boolean aLeftEmpty = isEmpty(aBuilder.getLeft());
			final boolean aRightEmpty = isEmpty(aBuilder.getRight());

			if (theNode.getOuterType() == OuterType.LeftOuter) {
				return aLeftEmpty ? PlanNodes.empty() : aRightEmpty ? aBuilder.getLeft() : aBuilder.build();
			}
			else if (theNode.getOuterType() == OuterType.RightOuter) {
				return aRightEmpty ? PlanNodes.empty() : aLeftEmpty ? aBuilder.getRight() : aBuilder.build();
			}

			return aLeftEmpty || aRightEmpty ? PlanNodes.empty() : aBuilder.build();
		}

		@Override
		protected PlanNode transform(final UnionPlanNode theNode) {
			final BinaryPlanNodeBuilder<?> aBuilder = visitBinary(theNode);

			if (isEmpty(aBuilder.getLeft())) {
				return aBuilder.getRight();
			}
			else if (isEmpty(aBuilder.getRight())) {
				return aBuilder.getLeft();
			}

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final MinusPlanNode theNode) {
			final BinaryPlanNodeBuilder<?> aBuilder = visitBinary(theNode);

			if (isEmpty(aBuilder.getLeft())) {
				return PlanNodes.empty();
			}
			else if (isEmpty(aBuilder.getRight())) {
				return aBuilder.getLeft();
			}

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			return theNode.isEmpty() ? PlanNodes.empty() : theNode;
		}

		private BinaryPlanNodeBuilder<?> visitBinary(final BinaryPlanNode theNode) {
			final BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
			binaryVisit(theNode, aBuilder);
			return aBuilder;
		}
	}
}
