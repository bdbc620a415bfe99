package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Calculates and assigns costs to plan nodes.  Plan costs are estimates based on statistics about the data and
 * the operations performed in the query.</p>
 */
public final class Costs {

	private static final Logger logger = LoggerFactory.getLogger(Costs.class);

	/**
	 * Create a builder with the given statistics.
	 *
	 * @param statistics the statistics used for cost estimation
	 * @return the cost builder
	 */
	public static CostsBuilder newBuilder(SelectivityStatistics statistics) {
		return new CostsBuilder(statistics);
	}

	/**
	 * Assign costs to the given node using the given statistics.
	 *
	 * @param statistics the statistics used for cost estimation
	 * @param node the plan node for which scan costs will be assigned
	 * @return the node whose costs were assigned
	 */
	public static <T extends PlanNode> T assignCost(SelectivityStatistics statistics, PlanNode node) {
		// Child costs are off here, so only the root is priced from its children's existing
		// values. The cast is unchecked; T must match the node's real type.
		return (T) newBuilder(statistics).alwaysAssignScanCosts().build().costOf(node);
	}

	/**
	 * Assign costs to the given node and all of its children using the given statistics.
	 *
	 * @param statistics the statistics used for cost estimation
	 * @param node the plan node for which costs will be calculated and assigned for this node and all child nodes
	 * @return the node whose costs were assigned
	 */
	public static <T extends PlanNode> T assignAllCosts(SelectivityStatistics statistics, PlanNode node) {
		// Children are costed first, bottom-up, so the root's estimate uses fresh child values.
		return (T) newBuilder(statistics).alwaysAssignScanCosts().assignChildCosts().build().costOf(node);
	}

	/**
	 * A helper class for building a {@link Costs} object.
	 */
	public static final class CostsBuilder {
		private final SelectivityStatistics statistics;

		/**
		 * Defaults to true, so scans are re-costed unless avoidDuplicateScanCosts is called.
		 */
		private boolean assignScanCosts = true;
		private boolean assignChildCosts = false;
		private boolean cacheJoinCardinalities = false;

		private CostsBuilder(SelectivityStatistics statistics) {
			this.statistics = statistics;
		}

		/**
		 * Assign costs of child nodes.  By default, only the root node's cost is assigned.  If this option is
		 * enabled, the costs of the children will be assigned as well.
		 *
		 * @return this costs builder
		 */
		public CostsBuilder assignChildCosts() {
			assignChildCosts = true;

			return this;
		}

		/**
		 * Join cardinalities will be cached.  The cache size is fixed with a small size.  This is especially useful
		 * when reordering joins since permuting the join orders can compute the same join cardinality over and
		 * over.  Invalidation is not handled internally.
		 *
		 * @return this costs builder
		 */
		public CostsBuilder cacheRecentJoinCardinalities() {
			cacheJoinCardinalities = true;

			return this;
		}

		/**
		 * Assign costs of scan nodes, even if a cost was already assigned.  If this option is not set, scan nodes
		 * with already assigned costs will be ignored. This is enabled by default.
		 *
		 * @return this costs builder
		 */
		public CostsBuilder alwaysAssignScanCosts() {
			assignScanCosts = true;

			return this;
		}

		/**
		 * Avoid assigning scan node costs if a cost other than Double.MAX_VALUE has already been assigned.
		 *
		 * @return this costs builder
		 */
		public CostsBuilder avoidDuplicateScanCosts() {
			assignScanCosts = false;

			return this;
		}

		/**
		 * Build a {@link Costs} object.
		 *
		 * @return the costs object
		 */
		public Costs build() {
			// Each build makes a new visitor, so the join cardinality cache lives only as long as
			// this Costs object.
			return new Costs(new CostVisitor(statistics, assignScanCosts, assignChildCosts, cacheJoinCardinalities));
		}
	}

	/**
	 * Visitor that mutates a {@link PlanNode} objects cardinality and cost.  This visitor will not copy the plan
	 * node, it will accept whatever it visits and set the estimated cost and cardinality for that plan node.
	 */
	private static final class CostVisitor extends BasePlanNodeVisitor {

		/**
		 * Used to estimate join cardinalities
		 */
		private final JoinCardinalityEstimator estimator = new JoinCardinalityEstimator();

		private final SelectivityStatistics statistics;

		// should the costs for scans be assigned if they have non-default values?
		private final boolean assignScanCosts;
		// should the costs for children be assigned?
		private final boolean assignChildCosts;

		// should join cardinalities be cached, helpful when there are lots of repetitive joins such as in reordering
		private final boolean cacheJoinCardinalities;

		// cache for join cardinalities, this is quite small
		private final Map<Pair<PlanNode, PlanNode>, Double> joinCardinalityCache = new LinkedHashMap<Pair<PlanNode, PlanNode>, Double>(16, 0.75f) {
			// Insertion order is kept and hits don't refresh entries. The oldest pair is dropped
			// once more than 100 are held. Entries are never invalidated when nodes change.
			@Override
			protected boolean removeEldestEntry(Map.Entry<Pair<PlanNode, PlanNode>, Double> eldest) {
				return joinCardinalityCache.size() > 100;
			}
		};

		private CostVisitor(SelectivityStatistics statistics, boolean assignScanCosts, boolean assignChildCosts, boolean cacheJoinCardinalities) {
			this.statistics = statistics;
			this.assignScanCosts = assignScanCosts;
			this.assignChildCosts = assignChildCosts;
			this.cacheJoinCardinalities = cacheJoinCardinalities;
		}

		@Override
		public void visit(FilterPlanNode filterNode) {
			assignUnaryCosts(filterNode);
		}

		@Override
		public void visit(ProjectionPlanNode projectionNode) {
			assignUnaryCosts(projectionNode);
		}

		@Override
		public void visit(DistinctPlanNode distinctNode) {
			assignUnaryCosts(distinctNode);
		}

		@Override
		public void visit(final JoinPlanNode joinNode) {
			// Children are visited only when child costs are enabled; otherwise their current
			// values are used.
			binaryVisit(joinNode);

			// Cardinality must be set before cost, because the Merge formula reads this node's
			// cardinality.
			joinNode
				.setCardinality(joinCardinality(statistics, joinNode))
				.setCost(joinCost(joinNode));
		}

		private double joinCost(JoinPlanNode node) {
			switch (node.getJoinType()) {
				// Each input is read twice. Left 100 rows/cost 10 and right 50 rows/cost 5 give
				// 200 + 100 + 15 = 315.
				case Hash:
					return 2 * node.getLeft().getCardinality() + 2 * node.getRight().getCardinality()
						+ node.getLeft().getCost() + node.getRight().getCost();
				case Merge:
					// Each child's cost is scaled by output/input rows, capped at 1. Output 20 and
					// left 100 rows/cost 100 give 2 * 100 * 0.2 = 40 for the left.
					double cardinality = node.getCardinality();
					double leftCardinality = node.getLeft().getCardinality();
					double rightCardinality = node.getRight().getCardinality();
					return cardinality
						+ 2 * node.getLeft().getCost() * Math.min(1, cardinality / leftCardinality)
						+ 2 * node.getRight().getCost() * Math.min(1, cardinality / rightCardinality);
				// Every pair of rows is compared. 100 x 50 rows gives 50000 plus the children's
				// costs.
				case Loop:
					return 10 * node.getLeft().getCardinality() * node.getRight().getCardinality() +
												node.getLeft().getCost() + node.getRight().getCost();
				default:
					// A join type without a formula gets the largest possible cost.
					return Double.MAX_VALUE;
			}
		}

		/**
		 * The cache key holds only the two children, so joins over the same children share an
		 * entry whatever their type or condition.
		 */
		private double joinCardinality(SelectivityStatistics statistics, JoinPlanNode node) {
			try {
				if (cacheJoinCardinalities) {
					Pair<PlanNode, PlanNode> p = Pair.create(node.getLeft(), node.getRight());

					if (joinCardinalityCache.containsKey(p)) {
						return joinCardinalityCache.get(p);
					}
					else {
						double cardinality = estimator.estimateCardinality(statistics, node);

						// NaN estimates are returned but not cached, so they are recomputed on the
						// next request.
						if (!Double.isNaN(cardinality)) {
							joinCardinalityCache.put(Pair.create(node.getLeft(), node.getRight()), cardinality);
						}

						return cardinality;
					}
				}

				return estimator.estimateCardinality(statistics, node);
			}
			catch (IndexException e) {
				logger.debug("There was an error getting statistics.", e);

				// On a statistics failure the cross product is used: 100 x 50 rows gives 5000.
				return node.getLeft().getCardinality() * node.getRight().getCardinality();
			}
		}

		@Override
		public void visit(OrderPlanNode order) {
			unaryVisit(order);

			order.setCardinality(order.getArg().getCardinality());
			// Adds the natural log of the input rows: 1000 rows add about 6.9.
			order.setCost(order.getArg().getCost() + Math.log(order.getArg().getCardinality()));
		}

		@Override
		public void visit(ReasoningPlanNode node) {
			unaryVisit(node);

			// TOP takes its cardinality from the S index statistics at 1.25 per row. On failure
			// the node keeps its previous values.
			if (node.getReasoningOpType() == ReasoningOperatorType.TOP) {
				try {
					node.setCardinality(statistics.getCardinality(IndexOrder.S));
					node.setCost(node.getCardinality() * 1.25);
				}
				catch (IndexException e) {
					logger.error("There was an error while getting statisitics.", e);
				}
			}
			else {
				node.setCardinality(node.getArg().getCardinality());
				// Other reasoning operators add two units per output row to the argument's cost.
				node.setCost(node.getArg().getCost() + (node.getCardinality() * 2));
			}
		}

		@Override
		public void visit(ScanNode node) {
			// Double.MAX_VALUE marks a scan that has not been costed yet.
			if (assignScanCosts || node.getCost() == Double.MAX_VALUE) {
				long cardinality = 0;

				try {
					// The estimate is truncated to a long.
					cardinality = (long) statistics.getCardinality(Arrays.asList(new PlanNode[] { node }));
				}
				catch (IndexException e) {
					logger.error("There was an error while getting statistics.", e);
				}

				// Zero, negative or failed estimates become 1, so a scan always has at least one
				// row.
				if (cardinality <= 0) {
					cardinality = 1;
				}

				// should cost == cardinality?
				node.setCardinality(cardinality)
					  .setCost(cardinality);
			}
		}

		@Override
		public void visit(ScopeNode node) {
			// Costs and cardinalities of the scans and joined nodes are summed as doubles.
			double cost = 0;
			double cardinality = 0;

			// Scans and joined nodes are always visited here, regardless of the child-cost
			// setting.
			for (ScanNode aNode : node.getScans()) {
				aNode.accept(this);

				cost += aNode.getCost();
				cardinality += aNode.getCardinality();
			}

			for (PlanNode aNode : node.getJoined()) {
				aNode.accept(this);

				cost += aNode.getCost();
				cardinality += aNode.getCardinality();
			}

			node.setCost(cost)
				  .setCardinality(cardinality);
		}

		@Override
		public void visit(SortPlanNode sort) {
			unaryVisit(sort);

			sort.setCardinality(sort.getArg().getCardinality());
			// The argument's cost plus n ln n with n the input rows: 1000 rows add about 6908.
			sort.setCost(sort.getArg().getCost() + sort.getCardinality() * Math.log(sort.getCardinality()));
		}

		@Override
		public void visit(UnionPlanNode unionNode) {
			assignBinaryCosts(unionNode);
		}

		@Override
		public void visit(PropertyPathPlanNode propPath) {
			final PlanNode path = propPath.getPath();

			// Without a path the node keeps whatever values it already has.
			if (propPath.getPath() == null) {
				return;
			}

			path.accept(this);

			// Both estimates are four times the path's values.
			double cardinality = 4 * path.getCardinality();
			double cost = 4 * path.getCost();

			// A path that may be empty, with both ends unbound, adds the subject count plus half
			// the object count.
			if (propPath.getMinLength() == 0 && !propPath.getPathStart().hasValue() && !propPath.getPathEnd().hasValue()) {
				try {
					cardinality += statistics.getCardinality(IndexOrder.S) + (statistics.getCardinality(IndexOrder.O) / 2);
					// This reads the cardinality estimated in this visit.
					cost += cardinality * 1.25;
				}
				catch (IndexException e) {
					logger.error("There was an error while getting statisitics.", e);
				}
			}

			propPath.setCardinality(cardinality);
			propPath.setCost(cost);
		}

		@Override
		protected void unaryVisit(UnaryPlanNode node) {
			// Children are visited only when child costs are enabled.
			if (assignChildCosts) {
				super.unaryVisit(node);
			}
		}

		@Override
		protected void binaryVisit(BinaryPlanNode node) {
			if (assignChildCosts) {
				super.binaryVisit(node);
			}
		}

		@Override
		public void visit(ValuesPlanNode node) {
			node.setCost(1);
			// Constant cost; one row per binding.
			node.setCardinality(node.getBindings().size());
		}

		@Override
		public void visit(MinusPlanNode node) {
			// Calls the parent directly, so both children are always costed.
			super.binaryVisit(node);

			node.setCost(node.getLeft().getCost() + node.getRight().getCost());
			// Left rows minus right rows, at least 1 as for scans, so parent n*ln(n) and ratio formulas stay finite.
			node.setCardinality(Math.max(1, node.getLeft().getCardinality() - node.getRight().getCardinality()));
		}

		private void assignUnaryCosts(UnaryPlanNode unaryNode) {
			unaryVisit(unaryNode);

			// A pass-through node copies its argument's cost and cardinality.
			unaryNode.setCost(unaryNode.getArg().getCost())
					  .setCardinality(unaryNode.getArg().getCardinality());
		}

		private void assignBinaryCosts(BinaryPlanNode binNode) {
			binaryVisit(binNode);

			// Both cost and cardinality are the sums of the two sides.
			binNode.setCost(binNode.getLeft().getCost() + binNode.getRight().getCost())
					  .setCardinality(binNode.getLeft().getCardinality() + binNode.getRight().getCardinality());
		}
	}

	private final CostVisitor visitor;

	private Costs(CostVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * Assign the costs to the plan node
	 * @param node the plan node
	 * @param <T> plan node type
	 * @return the plan node, returned for ease of use.
	 */
	public <T extends PlanNode> T costOf(T node) {
		// Values are set on the given node itself, and that same node is returned.
		node.accept(visitor);

		return node;
	}
}
