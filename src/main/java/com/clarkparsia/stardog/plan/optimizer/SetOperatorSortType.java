package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.OperatorType;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnionPlanNode;

import java.util.Set;

/**
 * <p>
 * Update the sort types on scans in union, property paths in union, and join subnodes to match the operator type demands.
 * </p>
 */
public final class SetOperatorSortType extends AbstractPlanNodeOptimizer {

	/**
	 * SCANS_ONLY leaves unions and property paths to the default transform, so only scans get new
	 * orders.
	 */
	private MODE mode = MODE.ALL;
	

	public enum MODE {
		SCANS_ONLY,
		ALL
	}
	public SetOperatorSortType() {
		super();
	}


	public SetOperatorSortType(final MODE mode) {
		super();
		this.mode = mode;
	}


	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader reader, final PlanVarInfo varInfo) {
		return new SortTypeVisitor(varInfo, reader.getOrders());
	}

	private class SortTypeVisitor extends TransformingPlanNodeVisitor {

		/**
		 * -1 means no join is being visited. The key is restored after a join's children are
		 * visited, so nodes outside a join see the enclosing join's key.
		 */
		private int						joinKey		= JoinPlanNode.NO_JOIN_KEY;
		private final PlanVarInfo		varInfo;
		private final Set<IndexOrder>	orders;

		public SortTypeVisitor(final PlanVarInfo varInfo, final Set<IndexOrder> orders) {
			super();
			this.varInfo = varInfo;
			this.orders = orders;

		}

		@Override
		protected PlanNode transform(final ScanNode node) {
			// The index order is picked for the current join key.
			return node.toBuilder().order((PlanUtil.selectOrder(orders, node, varInfo, joinKey))).fixSortType().build();
		}


		@Override
		protected PlanNode transform(final PropertyPathPlanNode node) {
			
			if(mode == MODE.SCANS_ONLY) {
				return super.transform(node);
			}
			else {
				final PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = node.toBuilder();
				
				PlanNode parent = getParent();
				// The sort is kept only under a join or when compatible with the parent's sort,
				// and narrowed to the join key if one is set; otherwise the node is unsorted.
				if(parent != null && (parent.getType() == OperatorType.Join || node.getSortType().isCompatible(parent.getSortType()))) {
					if(joinKey != JoinPlanNode.NO_JOIN_KEY) {
						builder.sort(node.getSortType().intersect(joinKey));
					}
				}
				else {
					builder.unsort();
				}
				
				pathVisit(node, builder);
				
				return builder.build();
			}
		}

		@Override
		protected PlanNode transform(final UnionPlanNode node) {
			if(mode == MODE.SCANS_ONLY) {
				return super.transform(node);
			}
			
			final UnionPlanNode.UnionPlanNodeBuilder builder = node.toBuilder();
			
			PlanNode parent = getParent();
			if(parent != null && (parent.getType() == OperatorType.Join || node.getSortType().isCompatible(parent.getSortType()))) {
				if(joinKey != JoinPlanNode.NO_JOIN_KEY) {
					builder.sort(node.getSortType().intersect(joinKey));
				}
			}
			else {
				builder.unsort();
			}
			
			binaryVisit(node, builder);
			
			return builder.build();
			
		}

		@Override
		protected PlanNode transform(final JoinPlanNode node) {
			
			// Set before the children are visited so they pick up this key; the previous
			// key is restored afterwards.
			final int previousJoinKey = joinKey;
			joinKey = node.getJoinKey();
			
			final JoinPlanNode.JoinNodeBuilder builder = node.toBuilder();
			// the join key applies to all subnodes of the join
			binaryVisit(node, builder);
			joinKey = previousJoinKey;

			return builder.build();
		}

	}

}
