/*
 * Rewrites each ScopeNode met by a transforming visitor, using selectivity statistics, in two
 * passes over the scope's builder. First, nodes above 1000 cardinality that appear in both
 * branches of a union are lifted into the scope, but only where join-graph connectivity is
 * preserved. Then scans below 50000 cardinality, smallest first, are pushed into the scope's
 * filter, unions or optional joins. Push-down recurses through nested scopes and adds a scan there
 * only when statistics show it lowers that scope's cardinality. Filter arguments, union branches
 * and optional left sides are cast to ScopeNode throughout.
 */
package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.statistics.JoinGraph;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites any {@link ScopeNode} found in the algebra graph using the selectivity statistics available about the underlying data.
 * Such transformations include:
 * 
 * <ol>
 * <li> Pushing small, selective scans down into filters, unions and optionals
 * <li> Pulling large nodes shared by both branches of a union up into the enclosing scope
 * </ol>
 */
final class ScopeOptimizer {

	private static final Logger	log	= LoggerFactory.getLogger(ScopeOptimizer.class);

	public static PlanNode optimize(final PlanNode node, final SelectivityStatistics statistics) {
		final Visitor visitor = new Visitor(statistics);
		node.accept(visitor);
		return visitor.getNode();
	}

	private static final class Visitor extends TransformingPlanNodeVisitor {

		private SelectivityStatistics	statistics	= null;

		private Visitor(final SelectivityStatistics statistics) {
			super();
			this.statistics = statistics;
		}

		@Override
		protected PlanNode transform(final ScopeNode node) {
			// Unions are rewritten first, so the push-down pass works on the unions and lifted
			// nodes that remain after lifting.
			final ScopeNode.ScopeNodeBuilder builder = node.toBuilder();

			rewriteJoins(builder);
			joinSmallScans(builder);
			return builder.build();
		}

		/**
		 * Try to push every small scan, smallest first, down into the filter, unions or optionals of the scope.
		 * 
		 * @param builder
		 */
		private void joinSmallScans(final ScopeNode.ScopeNodeBuilder builder) {
			// The loop iterates over a sorted immutable copy, so tryScan can add or remove scans
			// on the builder without disturbing the loop.
			for (final ScanNode node : PlanNodes.orderByCardinality().immutableSortedCopy(builder.getScans())) {
				if (node.getCardinality() < 50000.0) {
					tryScan(builder, node);
				}
			}
		}

		/**
		 * The filter is tried first. If it accepts the scan, the method returns at once and leaves
		 * the scope's scans unchanged. Otherwise every union and every optional join is tried. The
		 * scan is removed from this scope only when something accepted it, every union accepted it
		 * and no optional join was present. For example, two unions that both accept and no
		 * optional join drop the scan, while one rejecting union keeps it.
		 */
		private boolean tryScan(final ScopeNode.ScopeNodeBuilder builder, final ScanNode node) {

			final Optional<FilterPlanNode> filter = builder.getFilter();

			if (filter.isPresent()) {

				// Assumes the filter's argument is a ScopeNode; anything else fails with
				// ClassCastException in tryFilterScan.
				final FilterPlanNode.FilterPlanNodeBuilder filterBuilder = filter.get().toBuilder();

				if (tryFilterScan(filterBuilder, node)) {
					builder.removeJoin(filter.get());
					builder.join(filterBuilder.build());
					return true;
				}
			}

			// Snapshots are taken before the loops, because removeJoin and join change the
			// builder's joined nodes during iteration.
			final Iterable<UnionPlanNode> unions = Ordering.arbitrary().immutableSortedCopy(Iterables.filter(builder.getJoined(), UnionPlanNode.class));
			final Iterable<JoinPlanNode> joins = Ordering.arbitrary().immutableSortedCopy(
					Iterables.filter(Iterables.filter(builder.getJoined(), JoinPlanNode.class), PlanNodes.isOptional()));


			boolean removeScan = false;
			boolean found = false;

			for (final UnionPlanNode union : unions) {
				final UnionPlanNode.UnionPlanNodeBuilder unionBuilder = union.toBuilder();
				if (tryUnionScan(unionBuilder, node)) {
					found = true;
					builder.removeJoin(union);
					builder.join(unionBuilder.build());
				}
				else {
					removeScan = true;
				}
			}

			for (final JoinPlanNode join : joins) {
				final JoinPlanNode.JoinNodeBuilder joinBuilder = join.toBuilder();
				// Any optional join forces the scan to stay in this scope, whether or not its left
				// side takes it.
				removeScan = true;
				if (tryJoinScan(joinBuilder, node)) {
					found = true;
					builder.removeJoin(join);
					builder.join(joinBuilder.build());
				}

			}

			if (found && removeScan) {
				builder.addScan(node);
			}
			else if (found) {
				builder.removeScan(node);
			}

			return found;
		}


		/**
		 * Try to push the scan into the scope below the filter.
		 */
		private boolean tryFilterScan(final FilterPlanNode.FilterPlanNodeBuilder builder, final ScanNode node) {

			final ScopeNode.ScopeNodeBuilder argBuilder = ((ScopeNode) builder.getArg()).toBuilder();

			if (tryAnyScan(argBuilder, node)) {
				builder.arg(argBuilder.build());
				return true;
			}
			else {
				return false;
			}

		}

		/**
		 * Only the left side of an optional join receives the scan; the right side is never
		 * changed.
		 */
		private boolean tryJoinScan(final JoinPlanNode.JoinNodeBuilder builder, final ScanNode node) {

			final ScopeNode.ScopeNodeBuilder leftBuilder = ((ScopeNode) builder.getLeft()).toBuilder();

			if (tryAnyScan(leftBuilder, node)) {
				builder.left(leftBuilder.build());
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Both branches are always tried, but the union is rebuilt only when both accept.
		 * Otherwise both builders are discarded and the union stays as it was.
		 */
		private boolean tryUnionScan(final UnionPlanNode.UnionPlanNodeBuilder builder, final ScanNode node) {
			final ScopeNode.ScopeNodeBuilder leftBuilder = ((ScopeNode) builder.getLeft()).toBuilder();
			final ScopeNode.ScopeNodeBuilder rightBuilder = ((ScopeNode) builder.getRight()).toBuilder();

			final boolean leftUpdated = tryAnyScan(leftBuilder, node);
			final boolean rightUpdated = tryAnyScan(rightBuilder, node);
			if (leftUpdated && rightUpdated) {
				builder.left(leftBuilder.build()).right(rightBuilder.build());
				return true;
			}
			else {
				return false;
			}
		}

		private boolean tryAnyScan(final ScopeNode.ScopeNodeBuilder builder, final ScanNode node) {
			// Nested targets are tried before adding the scan directly, so the scan sinks as deep
			// as it can.
			return tryScan(builder, node) || addScanIfSelective(builder, node);
		}

		/**
		 * Compares the statistics' cardinality of this scope's scans without and then with the new
		 * scan. For example, 10000 before and 200 after gives a ratio of 50, so the scan is added.
		 * On an IndexException the error is logged and nothing is added.
		 */
		private boolean addScanIfSelective(final ScopeNode.ScopeNodeBuilder builder, final ScanNode node) {
			final List<PlanNode> projected = Lists.<PlanNode>newArrayList(builder.getScans());

			double priorCard = 0;
			double newCard = 0;
			try {

				priorCard = statistics.getCardinality(projected);
				projected.add(node);
				newCard = statistics.getCardinality(projected);

			}
			catch (final IndexException e) {
				log.error("Error accessing statistics during algebraic plan optimization");
				return false;
			}

			// In double arithmetic, a new cardinality of 0 against a positive prior gives infinity
			// and passes this test. If both are 0, the result is NaN and the test fails.
			if (priorCard / newCard > 1) {
				builder.addScan(node);
				return true;
			}

			return false;
		}

		private void rewriteJoins(final ScopeNode.ScopeNodeBuilder builder) {
			// The loop body runs at most once, so this is a single rewrite pass.
			for (int i = 0; i < 1; i++) {
				if (!rewriteUnions(builder)) {
					return;
				}
			}
		}


		/**
		 * Pulls large nodes shared by both branches of each union up into the enclosing scope whenever possible.
		 * 
		 * 
		 * @param builder
		 * @return <code>true</code> if any union was rewritten, <code>false</code> otherwise
		 */
		private boolean rewriteUnions(final ScopeNode.ScopeNodeBuilder builder) {
			// A union is replaced only when extraction returns a non-empty set. That set holds the
			// lifted nodes plus the rebuilt union, and all of them join the scope in the union's
			// place.
			boolean modified = false;
			final LargeCardinalityCondition c = new LargeCardinalityCondition();
			for (final UnionPlanNode union : Iterables.filter(builder.getJoined(), UnionPlanNode.class)) {

				final Set<PlanNode> finalIntermediate = extractConnectedNodes(builder, union, c);

				if (!finalIntermediate.isEmpty()) {
					builder.join(finalIntermediate);
					builder.removeJoin(union);
					modified = true;
				}
			}

			return modified;
		}

		/**
		 * Builds the scope's join graph, which includes the union itself, and adds the nodes
		 * selected from the union. Selected nodes with no neighbours are dropped. They go back
		 * into both branches only when the rest of the graph then becomes connected and non-empty.
		 * If the graph is still disconnected, an empty set is returned and the rebuilt union is
		 * discarded.
		 */
		private Set<PlanNode> extractConnectedNodes(final ScopeNode.ScopeNodeBuilder builder, final UnionPlanNode union, final PopNodeCondition condition) {

			final Set<PlanNode> finalIntermediate = Sets.newHashSet();

			final JoinGraph graph = buildJoinGraph(builder);

			final UnionPlanNode.UnionPlanNodeBuilder unionBuilder = union.toBuilder();

			final Collection<PlanNode> selected = pruneUnionJoins(unionBuilder, condition);

			for (final PlanNode removed : selected) {
				graph.addPlanNode(removed);
			}

			// nodes that do not connect to the scope are pushed back into both union branches
			final Collection<PlanNode> rejected = Sets.newHashSet();
			if (!graph.isConnected()) {
				for (final PlanNode node : selected) {
					if (graph.getGraph().getAdjacentVertices(node).isEmpty()) {
						rejected.add(node);
						graph.removePlanNode(node);
					}
				}
				if (graph.isConnected() && !graph.getGraph().getVertices().isEmpty()) {
					final ScopeNode.ScopeNodeBuilder leftBuilder = ((ScopeNode) unionBuilder.getLeft()).toBuilder();
					final ScopeNode.ScopeNodeBuilder rightBuilder = ((ScopeNode) unionBuilder.getRight()).toBuilder();
					leftBuilder.join(rejected);
					rightBuilder.join(rejected);

					unionBuilder.left(leftBuilder.build()).right(rightBuilder.build());

					selected.removeAll(rejected);
				}

			}
			if (graph.isConnected()) {
				if (!selected.isEmpty()) {
					finalIntermediate.addAll(selected);
					finalIntermediate.add(unionBuilder.build());
				}
			}
			return finalIntermediate;
		}


		/**
		 * 
		 * @param left
		 * @param right
		 * @param condition
		 * @return the equal node pairs, sorted by descending cardinality of the left node
		 */
		private List<Pair<PlanNode, PlanNode>> matchingNodePairs(final ScopeNode.ScopeNodeBuilder left, final ScopeNode.ScopeNodeBuilder right, final PopNodeCondition condition) {
			// Every left node meeting the condition is compared with every right node, so
			// duplicate equal nodes yield several pairs. Sorting by descending left cardinality
			// makes the removal loop try the largest matches first.
			final List<Pair<PlanNode, PlanNode>> matching = Lists.newArrayList();
			if (left != null && right != null) {
				final Iterable<PlanNode> lnodes = FluentIterable.from(left.getAllNodes()).filter(condition);
				final Iterable<PlanNode> rnodes = FluentIterable.from(right.getAllNodes()).filter(condition);

				for (final PlanNode ln : lnodes) {
					for (final PlanNode rn : rnodes) {
						if (ln.equals(rn)) {
							matching.add(Pair.create(ln, rn));
						}
					}
				}
			}
			Collections.sort(matching, new Comparator<Pair<PlanNode, PlanNode>>() {

				@Override
				public int compare(final Pair<PlanNode, PlanNode> o1, final Pair<PlanNode, PlanNode> o2) {
					return Doubles.compare(o2.first.getCardinality(), o1.first.getCardinality());
				}
			});
			return matching;
		}

		/**
		 * Only the builder's direct scans and joined nodes become vertices. Callers add deeper
		 * nodes themselves.
		 */
		private JoinGraph buildJoinGraph(final ScopeNode.ScopeNodeBuilder builder) {
			final JoinGraph graph = new JoinGraph();
			for (final ScanNode n : builder.getScans()) {
				graph.addPlanNode(n);
			}
			for (final PlanNode n : builder.getJoined()) {
				graph.addPlanNode(n);
			}
			return graph;
		}

		/**
		 * Nested unions in each branch are lifted first by rewriteJoins. Matching pairs are then
		 * removed only when both branch graphs stay connected, and any failed attempt is reverted.
		 * Passes repeat until one removes nothing. Both branches are written back even when
		 * nothing was selected, which keeps the nested rewrites.
		 */
		private Collection<PlanNode> pruneUnionJoins(final UnionPlanNode.UnionPlanNodeBuilder unionBuilder, final PopNodeCondition condition) {

			final Set<PlanNode> selected = Sets.newHashSet();

			final ScopeNode.ScopeNodeBuilder leftBuilder = ((ScopeNode) unionBuilder.getLeft()).toBuilder();
			final ScopeNode.ScopeNodeBuilder rightBuilder = ((ScopeNode) unionBuilder.getRight()).toBuilder();

			rewriteJoins(leftBuilder);
			rewriteJoins(rightBuilder);

			final List<Pair<PlanNode, PlanNode>> matches = matchingNodePairs(leftBuilder, rightBuilder, condition);

			JoinGraph leftGraph = null;
			JoinGraph rightGraph = null;
			// The graphs stay null when there are no matches, but the loop below then has no pairs
			// to visit, so they are never used.
			if (!matches.isEmpty()) {
				leftGraph = buildJoinGraph(leftBuilder);
				rightGraph = buildJoinGraph(rightBuilder);

				// Add all nodes that are not yet in the join graph
				for (final PlanNode n : Iterables.filter(leftBuilder.getAllNodes(), condition)) {
					leftGraph.addPlanNode(n);
				}

				for (final PlanNode n : Iterables.filter(rightBuilder.getAllNodes(), condition)) {
					rightGraph.addPlanNode(n);
				}
			}

			boolean finished = true;
			do {
				finished = true;
				for (final Iterator<Pair<PlanNode, PlanNode>> it = matches.iterator(); it.hasNext();) {
					final Pair<PlanNode, PlanNode> pair = it.next();
					boolean keep = condition.apply(pair.first);
					if (keep) {
						leftGraph.removePlanNode(pair.first);
						keep = leftGraph.isConnected();
						if (!keep) {
							leftGraph.addPlanNode(pair.first);
						}
						else {
							rightGraph.removePlanNode(pair.second);
							keep = rightGraph.isConnected();
							if (!keep) {
								// revert
								leftGraph.addPlanNode(pair.first);
								rightGraph.addPlanNode(pair.second);
							}
						}
					}

					if (keep) {
						finished = false;
						it.remove();
						// Each accepted pair leaves both branches, and only the left node is kept
						// as the representative to lift.
						leftBuilder.removeJoin(pair.first);
						rightBuilder.removeJoin(pair.second);
						selected.add(pair.first);
					}
				}

			}
			while (!finished);

			unionBuilder.left(leftBuilder.build()).right(rightBuilder.build());

			return selected;

		}

		private interface PopNodeCondition extends Predicate<PlanNode> {

		}

		private final class LargeCardinalityCondition implements PopNodeCondition {
			@Override
			public boolean apply(final PlanNode node) {
				// Nodes above 1000 estimated rows are considered large enough to be worth lifting
				// out of a union.
				return node.getCardinality() > 1000.0;
			}
		}
	}
}
