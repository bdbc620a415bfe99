package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.common.graph.DirectedGraph;
import com.clarkparsia.common.graph.DirectedGraphImpl;
import com.clarkparsia.common.graph.Edge;
import com.clarkparsia.stardog.plan.PlanNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Directed graph of the evaluation order of plan nodes. An edge goes from a parent to a child and is labelled with
 * whether the child is evaluated together with its parent ({@link ORDER#SAME}) or only after it ({@link ORDER#AFTER}),
 * like the probe side of a hash join or the input of a sort.
 * </p>
 */
final class EvalOrderGraph {

	/**
	 * When a child is evaluated relative to its parent.
	 */
	enum ORDER {
		SAME,
		AFTER
	}

	/**
	 * One vertex per plan node occurrence. Equal plan nodes in different places of the plan stay
	 * different vertices, because vertices are found by the identity of their plan node.
	 */
	static final class EvalOrderNode {
		private final PlanNode mNode;

		private EvalOrderNode(final PlanNode theNode) {
			mNode = theNode;
		}

		public PlanNode getNode() {
			return mNode;
		}

		@Override
		public String toString() {
			return String.valueOf(mNode);
		}
	}

	private final DirectedGraph<EvalOrderNode, ORDER> mGraph = new DirectedGraphImpl<EvalOrderNode, ORDER>();

	private final Map<PlanNode, EvalOrderNode> mVertices = new IdentityHashMap<PlanNode, EvalOrderNode>();

	public DirectedGraph<EvalOrderNode, ORDER> getGraph() {
		return mGraph;
	}

	/**
	 * Adds an edge from the parent to the child, creating their vertices when needed.
	 */
	public void addEdge(final PlanNode theParent, final PlanNode theChild, final ORDER theOrder) {
		mGraph.addEdge(theOrder, vertex(theParent), vertex(theChild));
	}

	private EvalOrderNode vertex(final PlanNode theNode) {
		EvalOrderNode aVertex = mVertices.get(theNode);
		if (aVertex == null) {
			aVertex = new EvalOrderNode(theNode);
			mVertices.put(theNode, aVertex);
			mGraph.addVertex(aVertex);
		}
		return aVertex;
	}

	/**
	 * Returns the nodes reachable from the root grouped into layers: the root is in layer 0, a child over a SAME edge
	 * is in its parent's layer and a child over an AFTER edge in the next one. A node reached on several paths takes
	 * the latest layer. Nodes of one layer are evaluated together, nodes of a later layer only after them.
	 */
	public List<List<PlanNode>> getLayers(final EvalOrderNode theRoot) {
		final Map<EvalOrderNode, Integer> aLayerOf = Maps.newLinkedHashMap();
		assignLayer(theRoot, 0, aLayerOf);

		int aMax = 0;
		for (int aLayer : aLayerOf.values()) {
			aMax = Math.max(aMax, aLayer);
		}

		final List<List<PlanNode>> aLayers = Lists.newArrayList();
		for (int i = 0; i <= aMax; i++) {
			aLayers.add(Lists.<PlanNode>newArrayList());
		}

		for (Map.Entry<EvalOrderNode, Integer> aEntry : aLayerOf.entrySet()) {
			aLayers.get(aEntry.getValue()).add(aEntry.getKey().getNode());
		}

		return aLayers;
	}

	private void assignLayer(final EvalOrderNode theNode, final int theLayer, final Map<EvalOrderNode, Integer> theLayerOf) {
		final Integer aCurrent = theLayerOf.get(theNode);
		if (aCurrent != null && aCurrent >= theLayer) {
			return;
		}

		theLayerOf.put(theNode, theLayer);

		for (Edge<EvalOrderNode, ORDER> aEdge : mGraph.getOutgoingEdges(theNode)) {
			assignLayer(aEdge.getEnd(), aEdge.getLabel() == ORDER.AFTER ? theLayer + 1 : theLayer, theLayerOf);
		}
	}
}
