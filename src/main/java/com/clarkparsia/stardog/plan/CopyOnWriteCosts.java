/*
 * Assigns cost and cardinality estimates to a plan by rebuilding nodes instead of changing them.
 * Each transform turns a node into its builder, optionally recosts the children first, derives
 * figures from the children or from selectivity statistics, and builds a new node. Three flags
 * fixed at construction drive it: whether scans that already have a cost are recosted, whether
 * children are visited at all, and whether join cardinalities are cached. CostsBuilder collects
 * those flags and wraps a fresh visitor, so each built instance has its own join cache.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns costs and cardinalities to a plan tree, copying aware.
 */
@Deprecated
final class CopyOnWriteCosts {

	private static final Logger LOG = LoggerFactory.getLogger(Costs.class);

	private final CostAssigningVisitor visitor;

	private CopyOnWriteCosts(final CostAssigningVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * {@link PlanNodeVisitor} implementation which populates costs.
	 */
	private static final class CostAssigningVisitor extends TransformingPlanNodeVisitor {

		private final JoinCardinalityEstimator joinEstimator = new JoinCardinalityEstimator();

		private final SelectivityStatistics statistics;

		/**
		 * When false, scans whose cost is not Double.MAX_VALUE keep their figures.
		 */
		private final boolean alwaysScanCosts;
		/**
		 * When false, children are not recosted, and parents use the figures their children
		 * already carry.
		 */
		private final boolean assignChildCosts;
		private final boolean cacheJoins;

		/**
		 * Insertion-ordered map capped at 100 entries: a put that brings it to 101 drops the
		 * eldest inserted pair.
		 */
		private final Map<Pair<PlanNode, PlanNode>, Double> joinCache = new LinkedHashMap<Pair<PlanNode, PlanNode>, Double>(16, 0.75f) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<Pair<PlanNode, PlanNode>, Double> pairDoubleEntry) {
				return CostAssigningVisitor.this.joinCache.size() > 100;
			}
		};

		private CostAssigningVisitor(final SelectivityStatistics theStatistics,
		                             final boolean theAlwaysScanCosts,
		                             final boolean theAssignChildCosts,
		                             final boolean theCacheJoins) {
			statistics = theStatistics;
			alwaysScanCosts = theAlwaysScanCosts;
			assignChildCosts = theAssignChildCosts;
			cacheJoins = theCacheJoins;
		}

		@Override
		protected PlanNode transform(final FilterPlanNode node) {
			// A filter takes its child's cost and cardinality unchanged.
			return unaryCostAndCardinality(node, node.toBuilder()).build();
		}

		@Override
		protected PlanNode transform(final JoinPlanNode node) {
			final JoinPlanNode.JoinNodeBuilder builder = node.toBuilder();

			// call binary visit to make sure children get visited if appropriate
			binaryVisit(node, builder);

			// Built once only so the estimator gets a JoinPlanNode that has the recosted children.
			final JoinPlanNode joined = builder.build();

			// setCardinality runs before joinCost is evaluated as the argument of setCost, which
			// matters because the merge formula reads the builder's cardinality.
			builder.setCardinality(joinCardinality(statistics, joined))
			       .setCost(joinCost(builder));

			return builder.build();
		}

		private double joinCost(final JoinPlanNode.JoinNodeBuilder builder) {
			switch (builder.getJoinType()) {
				// Hash: twice each side's cardinality plus both costs; a left side of 10 rows
				// costing 5 and a right side of 20 rows costing 7 give 20+40+5+7 = 72.
				case Hash:
						return 2* builder.getLeft().getCardinality() +
						       2* builder.getRight().getCardinality() +
						       builder.getLeft().getCost() +
						       builder.getRight().getCost();

				// Loop: ten times the product of the cardinalities plus both costs; the same
				// inputs give 10*10*20+12 = 2012.
				case Loop:
						return 10 * builder.getLeft().getCardinality() * builder.getRight().getCardinality() +
						       builder.getLeft().getCost() +
						       builder.getRight().getCost();

				// Merge: the join cardinality plus each side's cost doubled and scaled by the
				// output's share of that side, capped at 1; jcard 50, left 100 rows costing 30,
				// right 200 rows costing 40 give 50+30+20 = 100.
				case Merge:
						final double jcard = builder.getCardinality();
						final double lcard = builder.getLeft().getCardinality();
						final double rcard = builder.getRight().getCardinality();

						return jcard +
						       2 * builder.getLeft().getCost() * Math.min(1, jcard / lcard) +
						       2 * builder.getRight().getCost() * Math.min(1, jcard / rcard);

				// Any other join type gets the largest double, so it ranks as the costliest.
				default:
					return Double.MAX_VALUE;
			}
		}

		private double joinCardinality(final SelectivityStatistics statistics, final JoinPlanNode node) {
			try {
				// The lookup is keyed by the left and right children; only a hit returns early.
				if (cacheJoins) {
					final Pair<PlanNode, PlanNode> pair = Pair.create(node.getLeft(), node.getRight());

					final Double cached = joinCache.get(pair);
					if (cached != null) {
						return cached;
					}
				}

				final double result = joinEstimator.estimate(statistics, node);

				if (cacheJoins) {
					joinCache.put(Pair.create(node.getLeft(), node.getRight()), result);
				}

				return result;
			} catch (IndexException e) {
				LOG.debug("There was an error getting statistics.", e);

				return node.getLeft().getCardinality() * node.getRight().getCardinality();
			}
		}

		@Override
		protected PlanNode transform(final OrderPlanNode node) {
			final OrderPlanNode.OrderPlanNodeBuilder builder = node.toBuilder();
			unaryVisit(node, builder);

			// Ordering keeps the row count and adds its natural log to the child cost, so 1000
			// rows add about 6.9.
			builder.setCardinality(builder.getArg().getCardinality());
			builder.setCost(builder.getArg().getCost() + Math.log(builder.getArg().getCardinality()));

			return builder.build();
		}

		@Override
		protected PlanNode transform(final ReasoningPlanNode node) {
			final ReasoningNodeBuilder builder = node.toBuilder();
			unaryVisit(node, builder);

            // The TOP operator ignores its child's figures and takes the cardinality of the
            // S-ordered index, costed at 1.25 per row; if the statistics fail, the builder keeps
            // the figures copied from the old node.
            if (node.getReasoningOpType() == ReasoningOperatorType.TOP) {

                try {
                    builder.setCardinality(statistics.getCardinality(IndexOrder.S));
                    builder.setCost(builder.getCardinality() * 1.25);
                } catch (IndexException e) {
                    LOG.error("There was an error while getting statisitics.", e);
                }
            } else {
                // Other reasoning keeps the child's row count and adds two per row, so a child
                // costing 100 with 50 rows yields cost 200.
                builder.setCardinality(builder.getArg().getCardinality());
			    builder.setCost(builder.getArg().getCost() + builder.getCardinality() * 2);
            }

			return builder.build();
		}

		@Override
		protected PlanNode transform(final ScanNode node) {
			// A scan that already has a cost other than Double.MAX_VALUE is returned as is, unless
			// alwaysScanCosts is set.
			if (!alwaysScanCosts && node.getCost() != Double.MAX_VALUE) {
				return node;
			}

			long cardinality = 0;

			try {
				// The cast to long truncates any fractional estimate.
				cardinality = (long) statistics.getCardinality(Arrays.asList(new PlanNode[]{node}));
			} catch (IndexException e) {
				LOG.error("There was an error while getting statisitics.", e);
			}
			// Zero, a negative value or a failed lookup (which leaves 0) becomes 1, so every
			// recosted scan has a cost and cardinality of at least 1.
			if (cardinality <= 0) {
				cardinality = 1;
			}

			return node.toBuilder()
			           .setCost(cardinality)
			           .setCardinality(cardinality)
			           .build();
		}

		@Override
		protected PlanNode transform(final ScopeNode node) {
			// The totals are doubles, so each += keeps fractions and large values.
			double cost = 0;
			double cardinality = 0;

			final ScopeNode.ScopeNodeBuilder builder = node.toBuilder();

			// visit all plans in the scope and sum their costs
			final List<PlanNode> scanNodes = Lists.newArrayList();
			final List<PlanNode> joinedNodes = Lists.newArrayList();

			// Each scan is transformed by this visitor and its result read back with getNode right
			// after accept, then cast to ScanNode because the scan transform builds a scan.
			for (final ScanNode scan : builder.getScans()) {
				scan.accept(this);

				final ScanNode child = (ScanNode) getNode();
				scanNodes.add(child);

				cost += child.getCost();
				cardinality += child.getCardinality();
			}

			// Joined nodes go through the same visit-and-read-back step but may be of any node
			// type.
			for (final PlanNode joinedNode : builder.getJoined()) {
				joinedNode.accept(this);

				final PlanNode child = getNode();
				joinedNodes.add(child);

				cost += child.getCost();
				cardinality += child.getCardinality();
			}

			// The built scope holds the costed scans and joined nodes, keeps its orders, and carries
			// the summed cost and cardinality.
			return builder.clearJoins()
			              .clearScans()
			              .join(scanNodes)
			              .join(joinedNodes)
			              .addOrders(node.getOrders())
			              .setCost(cost)
			              .setCardinality(cardinality)
			              .build();
		}

		@Override
		protected PlanNode transform(final SortPlanNode node) {
			SortPlanNode.SortNodeBuilder builder = node.toBuilder();
			unaryVisit(node, builder);

			builder.setCardinality(builder.getArg().getCardinality());
			// Cost is the child cost plus n*ln(n) of the child cardinality. For 1000 rows that
			// adds about 6908.
			builder.setCost(builder.getArg().getCost() + builder.getCardinality() * Math.log(builder.getCardinality()));

			return builder.build();
		}

		@Override
		protected PlanNode transform(final UnionPlanNode node) {
			// A union's cost and row count are the sums of its children's; for example, 100 and 40
			// rows give 140.
			return binaryCostAndCardinality(node, node.toBuilder()).build();
		}

		@Override
		protected void unaryVisit(final UnaryPlanNode node, final UnaryPlanNodeBuilder builder) {
			// With assignChildCosts off, the builder keeps the original child and its existing
			// figures.
			if (assignChildCosts) {
				super.unaryVisit(node, builder);
			}
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode node, final BinaryPlanNodeBuilder builder) {
			// The same gate applies to two-child nodes.
			if (assignChildCosts) {
				super.binaryVisit(node, builder);
			}
		}

		/**
		 * Sets the cost and cardinality of the builder to the cost/cardinality of its child node.
		 *
		 * @param node
		 * 		The node
		 *
		 * @return The passed in builder.
		 */
		private <Node extends UnaryPlanNode, Builder extends UnaryPlanNodeBuilder<Node>> Builder unaryCostAndCardinality(final Node node,
		                                                                                                                 final Builder builder) {
			// The child is read back from the builder, so when child costs are on it is the
			// freshly recosted child.
			unaryVisit(node, builder);

			builder.setCost(builder.getArg().getCost())
			       .setCardinality(builder.getArg().getCardinality());

			return builder;
		}

		/**
		 * Sets the cost and cardinality of the builder to the sums of those of its two children.
		 */
		private <Node extends BinaryPlanNode, Builder extends BinaryPlanNodeBuilder<Node>> Builder binaryCostAndCardinality(final Node node,
		                                                                                                                    final Builder builder) {
			// Reads both children back from the builder after the optional recosting, so the sums
			// use the updated figures.
			binaryVisit(node, builder);

			builder.setCost(builder.getLeft().getCost() + builder.getRight().getCost())
			       .setCardinality(builder.getLeft().getCardinality() + builder.getRight().getCardinality());

			return builder;
		}
	}

	/**
	 * Collects the three flags, all false by default; each setter returns the builder for
	 * chaining.
	 */
	public static final class CostsBuilder {
		private SelectivityStatistics statistics;

		private boolean scanCosts;
		private boolean childCosts;
		private boolean cacheCardinalities;

		public CostsBuilder assignChildCosts() {
			childCosts = true;
			return this;
		}

		public CostsBuilder cacheRecentJoinCardinalities() {
			cacheCardinalities = true;
			return this;
		}

		public CostsBuilder alwaysAssignScanCosts() {
			scanCosts = true;
			return this;
		}

		/**
		 * Turns scanCosts back off, undoing alwaysAssignScanCosts.
		 */
		public CostsBuilder avoidDuplicateScanCosts() {
			scanCosts = false;
			return this;
		}

		public CopyOnWriteCosts build() {
			// Each build makes a new visitor, so join caches are not shared between instances.
			return new CopyOnWriteCosts(new CostAssigningVisitor(statistics, scanCosts, childCosts, cacheCardinalities));
		}
	}
}
