package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ReasoningOperatorType;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.optimizer.AbstractPlanNodeOptimizer;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Merge reasoning nodes with common inputs into a single node.
 * </p>
 */
final class RewriteOptimizer extends AbstractPlanNodeOptimizer {

	private static Predicate<ReasoningPlanNode> topFilter = ofOpType(ReasoningOperatorType.TOP);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
		// Each call builds a new visitor that leaves reasoning nodes unchanged and copies scans
		// into the nodes that share an input with them.
		return new Optimizer(new Optimizer.NoOpNodeOptimize(), new Optimizer.DuplicatingScanPartition());
	}

	private static Predicate<ReasoningPlanNode> ofOpType(final ReasoningOperatorType theType) {
		return new Predicate<ReasoningPlanNode>() {
			@Override
			public boolean apply(final ReasoningPlanNode theNode) {
				return theNode.getReasoningOpType() == theType;
			}

		};
	}

	private static final class Optimizer extends TransformingPlanNodeVisitor {

		private final ScanPartition partitioner;
		private final ReasoningNodeOptimize nodeOptimizer;

		private Optimizer(final ReasoningNodeOptimize theOptimizer, final ScanPartition thePartitioner) {
			nodeOptimizer = theOptimizer;
			partitioner = thePartitioner;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			final ScopeNode.ScopeNodeBuilder aNewScopeBuilder = PlanNodes.scope();

			aNewScopeBuilder.setEmpty(theNode.isEmpty());

			Iterable<PlanNode> aJoined = theNode.getJoined();
						
			// get the reasoning nodes of each operator type
			final FluentIterable<ReasoningPlanNode> aTops = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(topFilter);
			final FluentIterable<ReasoningPlanNode> aHybridTypesGlob = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(ofOpType(ReasoningOperatorType.Hybrid_Type));
			final FluentIterable<ReasoningPlanNode> aHybridTypesDiscrete = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(ofOpType(ReasoningOperatorType.Hybrid_Type_Direct));
			final FluentIterable<ReasoningPlanNode> aHybridPropertiesGlob = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(ofOpType(ReasoningOperatorType.Hybrid_Property));
			final FluentIterable<ReasoningPlanNode> aTboxes = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(ofOpType(ReasoningOperatorType.TBox));
			final FluentIterable<ReasoningPlanNode> aQSQ = FluentIterable.from(aJoined).filter(ReasoningPlanNode.class).filter(ofOpType(ReasoningOperatorType.QSQ));
			// The scope's scans are not joined directly; they reach the new scope only through the
			// partitioner.
			final Set<ScanNode> aScans = Sets.newHashSet(theNode.getScans());

			// Direct and non-direct hybrid type nodes are merged each in a pass of their own.
			final Iterable<ReasoningPlanNode> aPreserved = Iterables.concat(mergeByInputs(aHybridTypesGlob), mergeByInputs(aHybridTypesDiscrete));
			final Iterable<ReasoningPlanNode> aSubqueries = mergeByInputs(aHybridPropertiesGlob);
			
			// A reasoning node of any operator type not filtered above is in neither this list nor
			// aOthers, so it does not reach the new scope.
			final Iterable<ReasoningPlanNode> aReasoningNodes = Iterables.concat(aTops, aPreserved, aSubqueries, aTboxes, aQSQ);
			final Iterable<PlanNode> aOthers = Iterables.filter(aJoined, Predicates.not(Predicates.instanceOf(ReasoningPlanNode.class)));

			// recursively optimize those nodes which are not reasoning nodes
			final Iterable<PlanNode> aOptimized;

			// Each non-reasoning node is optimized by this visitor and read back with getNode();
			// the list keeps their order and any equal duplicates.
			final List<PlanNode> aOptOthers = Lists.newArrayList();
			for (PlanNode aNext : aOthers) {
				aNext.accept(this);

				aOptOthers.add(getNode());
			}
			aOptimized = aOptOthers;

			aNewScopeBuilder.addOrders(theNode.getOrders())
				.join(partitioner.partition(nodeOptimizer.optimize(aReasoningNodes), aScans))
				.join(aOptimized);

			return aNewScopeBuilder.build();
		}

		/**
		 * Nodes with equal inputs become one node whose outputs are the union in first-seen order,
		 * e.g. inputs {?x} with outputs {?a} and {?b} give outputs {?a, ?b}. Other properties come
		 * from the first node, and the result follows hash-map order.
		 */
		static Collection<ReasoningPlanNode> mergeByInputs(final Iterable<ReasoningPlanNode> theNodes) {

			final Map<Object, ReasoningPlanNode> aMap = Maps.newHashMap();

			for (ReasoningPlanNode aNode : theNodes) {
				ReasoningPlanNode aCurOp = aMap.get(aNode.getInputs());

				if (aCurOp == null) {
					aCurOp = aNode;
				}
				else {
					// merge the outputs into the node already stored for the same inputs
					aCurOp = aCurOp.toBuilder().outputs(Sets.newLinkedHashSet(Sets.union(aCurOp.getOutputs(), aNode.getOutputs()))).build();
				}

				// Re-keyed by the merged node's inputs; this relies on the rebuilt node keeping
				// the same inputs as the key it was found under.
				aMap.put(aCurOp.getInputs(), aCurOp);
			}

			return aMap.values();
		}

		/**
		 * Transform a set of reasoning nodes prior to potentially duplicating them in the final
		 * scope
		 */
		public static interface ReasoningNodeOptimize {
			Iterable<ReasoningPlanNode> optimize(Iterable<ReasoningPlanNode> theNodes);
		}

		/**
		 * Apply a partitioner to the final scope to determine where to put the unscoped scans and the reasoning nodes
		 */
		public static interface ScanPartition {
			ScopeNode partition(Iterable<ReasoningPlanNode> theNodes, Set<ScanNode> theScans);
		}

		/**
		 * A trivial operator which returns the nodes passed to it without modification
		 */
		private static final class NoOpNodeOptimize implements ReasoningNodeOptimize {
			@Override
			public Iterable<ReasoningPlanNode> optimize(final Iterable<ReasoningPlanNode> theNodes) {
				return theNodes;
			}

		}

		/**
		 * Duplicate unscoped scans into individual reasoning nodes where they reference some common variable
		 */
		public static final class DuplicatingScanPartition implements ScanPartition {

			/**
			 * A scan is copied into every node whose inputs contain its subject, predicate, object
			 * or non-null context, so one scan may sit in several nodes; every scan is also added
			 * to the outer scope.
			 */
			@Override
			public ScopeNode partition(final Iterable<ReasoningPlanNode> theNodes, final Set<ScanNode> theScans) {
				final ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
				final Set<ScanNode> aScans = Sets.newHashSet();

				for (ReasoningPlanNode aNode : theNodes) {
					final Set<ScanNode> aCommonScans = Sets.newHashSet();
					
					// figure out which scans to put into the node as an inner scope
					for (ScanNode aScan : theScans) {
						if (aNode.getInputs().contains(aScan.getSubject())
								|| aNode.getInputs().contains(aScan.getPredicate())
								|| aNode.getInputs().contains(aScan.getObject())
								|| ((aScan.getContext() != null) && aNode.getInputs().contains(aScan.getContext()))) {
							aScans.add(aScan);
							aCommonScans.add(aScan);
						}
					}
					
					if (!aCommonScans.isEmpty()) {
						// wrap common scans into an inner scope of the node and join that
						final ScopeNode.ScopeNodeBuilder aCommonBuilder = PlanNodes.scope();

						aBuilder.join(aNode.toBuilder()
								    .arg(aCommonBuilder.addScans(aCommonScans).build()).build());
					} else {
						// no scans in the node and thus no scoping needed
						aBuilder.join(aNode);
					}
				}

				// add all scans to the outermost scope
				aBuilder.addScans(theScans);


				return aBuilder.build();
			}
		}

	}
}
