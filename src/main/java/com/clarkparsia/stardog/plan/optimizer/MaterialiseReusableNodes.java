package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.BinaryPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MaterialisationPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.optimizer.EvalOrderGraph.ORDER;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Finds isomorphic {@link PlanNode}s and injects {@link MaterialisationPlanNode}s 
 * where suitable.
 * </p>
 */
public final class MaterialiseReusableNodes implements PlanNodeOptimizer {

	private static final Logger logger = LoggerFactory.getLogger(MaterialiseReusableNodes.class);

	@Override
	public PlanNode optimize(final PlanNode node, final PlanVarInfo info, final IndexReader reader) throws StardogException {
		PlanNode opt = node;
		// Each root of the evaluation-order graph is matched on its own layers. Each root's
		// materialisations are injected into the plan returned for the previous root, so replacements
		// accumulate across roots.
		final EvalOrderGraph graph = buildEvalOrderGraph(node);
		for (final EvalOrderGraph.EvalOrderNode root : graph.getGraph().getRoots()) {
			final Map<PlanNode, MaterialisationPlanNode> materialisations = findMaterialisationNodes(graph.getLayers(root));
			opt = injectMaterialisationNodes(opt, materialisations);
		}
		return opt;
	}

	/**
	 * Creates and returns {@link MaterialisationPlanNode}s for the isomorphic nodes found in different layers.
	 *
	 * @param layers the full layered topological order of the evaluation graph
	 * @return the Map of re-used {@link PlanNode}s and their materialisations
	 */
	protected Map<PlanNode, MaterialisationPlanNode> findMaterialisationNodes(final List<List<PlanNode>> layers) {
		final Map<PlanNode, MaterialisationPlanNode> materialisations = Maps.newHashMap();
		final IsomorphismMatcher isomorphismMatcher = new IsomorphismMatcher();

		// find isomorphic nodes
		for (int i = 0; i < layers.size() - 1; i++) {
			// Nodes are compared only with nodes in strictly later layers. A node is never matched
			// against itself or a node in its own layer, and the last layer is never the outer
			// one.
			final List<PlanNode> layer = layers.get(i);

			for (PlanNode n1 : layer) {
				for (int j = i + 1; j < layers.size(); j++) {
					for (PlanNode n2 : layers.get(j)) {
						// if isomorphic create a materialisation on the first if necessary, and reuse it on the second
						if (n1.getType() == n2.getType() && isomorphismMatcher.match(n1, n2).isIsomorphic()) {
							// The matcher keeps state: getCorrespondence() reflects the last
							// match() call, so it must be read here before the next match. The
							// type check above is a cheap filter that avoids calling the matcher
							// on nodes of different types.
							if (logger.isInfoEnabled()) {
								logger.info("Nodes \n" + n1 + "\n and " + n2 +
								            " are isomorphic, the variable correspondence is \n" +
								            isomorphismMatcher.getCorrespondence());
							}

							// The later-layer node holds the real materialisation. If it already
							// has one from an earlier match, that one is reused, so several
							// earlier nodes can share a single materialisation.
							MaterialisationPlanNode materialised = materialisations.get(n2);
							if (materialised == null) {
								materialised = PlanNodes.materialise().arg(n2).build(); //materialise the first one
							}

							// The earlier node then reads from that materialisation through the
							// variable correspondence. If it matches several later nodes, the last
							// put wins.
							materialisations.put(n2, materialised);

							// now replace reference to first one by materialisation node as well
							materialisations.put(n1,
							                     PlanNodes.materialise()
							                              .source(materialised)
							                              .mapping(isomorphismMatcher.getCorrespondence())
							                              .build());
						}
					}
				}
			}
		}

		return materialisations;
	}

	/**
	 * Injects the materialisation operator nodes specified in <code>materialisations</code>
	 * by replacing the nodes mapped there with their materialisations.
	 *
	 * @param node the {@link PlanNode} to inject materialisations into
	 * @param materialisations the {@link MaterialisationPlanNode}s to inject
	 *
	 * @return the new {@link PlanNode}
	 */
	protected PlanNode injectMaterialisationNodes(final PlanNode node, final Map<PlanNode, MaterialisationPlanNode> materialisations) {
		final TransformingPlanNodeVisitor visitor = new TransformingPlanNodeVisitor() {

			private PlanNode lookupMaterialisation(final PlanNode node) {
				// Returns null when the node has no materialisation. Lookup goes by the map's key
				// equality on PlanNode.
				return materialisations.get(node);
			}

			@Override
			protected PlanNode unaryTransform(final UnaryPlanNode node) {

				// A replaced node is returned as is, so nothing in its subtree is transformed.
				final PlanNode mat = lookupMaterialisation(node);
				if (mat != null) {
					return mat;
				}
				else {
					return super.unaryTransform(node);
				}
			}

			@Override
			protected PlanNode binaryTransform(final BinaryPlanNode node) {
				final PlanNode mat = lookupMaterialisation(node);
				if (mat != null) {
					return mat;
				}
				else {
					return super.binaryTransform(node);
				}
			}

			@Override
			protected PlanNode defaultTransform(final PlanNode node) {
				// Only unary and binary nodes are ever replaced; nodes reaching this method keep
				// their default transform.
				return super.defaultTransform(node);
			}
		};

		node.accept(visitor);

		return visitor.getNode();
	}

	/**
	 * Records for each parent/child pair whether the child is ORDER.SAME or ORDER.AFTER. The
	 * layers later taken from this graph decide which nodes are compared for reuse.
	 */
	protected EvalOrderGraph buildEvalOrderGraph(final PlanNode node) {
		final EvalOrderGraph graph = new EvalOrderGraph();

		final BasePlanNodeVisitor visitor = new BasePlanNodeVisitor() {

			@Override
			public void visit(final JoinPlanNode join) {
				// Join types other than Hash and Loop add no edges and are not descended into, so
				// nothing below them takes part in matching.
				switch (join.getJoinType()) {

					case Hash:
						graph.addEdge(join, buildSide(join), ORDER.SAME);
						graph.addEdge(join, probeSide(join), ORDER.AFTER);
						break;

					case Loop:
						graph.addEdge(join, join.getLeft(), ORDER.SAME);
						graph.addEdge(join, join.getRight(), ORDER.AFTER);
						break;

					default:
						return;
				}
				join.getLeft().accept(this);
				join.getRight().accept(this);
			}

			@Override
			public void visit(final UnionPlanNode union) {
				graph.addEdge(union, union.getLeft(), ORDER.SAME);
				graph.addEdge(union, union.getRight(), ORDER.SAME);
				// The edges are added first, then the base visitor descends into both sides.
				super.visit(union);
			}

			@Override
			protected void unaryVisit(final UnaryPlanNode node) {
				// A unary node without an argument adds no edge.
				if (node.getArg() != null) {
					graph.addEdge(node, node.getArg(), ORDER.SAME);
					node.getArg().accept(this);
				}
			}

			@Override
			public void visit(SortPlanNode sort) {
				if (sort.getArg() != null) {
					// Unlike other unary nodes, a sort's input is marked AFTER.
					graph.addEdge(sort, sort.getArg(), ORDER.AFTER);
					sort.getArg().accept(this);
				}
			}
		};

		node.accept(visitor);

		return graph;

	}

	/**
	 * For a right-outer join the sides swap: the right side is built and the left side is probed.
	 */
	private PlanNode probeSide(final JoinPlanNode node) {
		return node.isRightOuter() ? node.getLeft() : node.getRight();
	}

	private PlanNode buildSide(final JoinPlanNode node) {
		return node.isRightOuter() ? node.getRight() : node.getLeft();
	}
}
