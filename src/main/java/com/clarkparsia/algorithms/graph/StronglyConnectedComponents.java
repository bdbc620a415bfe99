package com.clarkparsia.algorithms.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Finds the strongly connected components of a {@link DirectedGraph} with Tarjan's algorithm, without
 * recursion so that deep graphs do not overflow the stack.</p>
 */
public final class StronglyConnectedComponents {

	/**
	 * @return the components; each node of the graph is in exactly one, a node on no cycle alone in its own
	 */
	public <T> Set<Set<GraphNode<T>>> compute(final DirectedGraph<T> theGraph) {
		final Set<Set<GraphNode<T>>> aComponents = Sets.newLinkedHashSet();
		final Map<GraphNode<T>, Integer> aIndex = Maps.newHashMap();
		final Map<GraphNode<T>, Integer> aLowLink = Maps.newHashMap();
		final Set<GraphNode<T>> aOnStack = Sets.newHashSet();
		final Deque<GraphNode<T>> aStack = new ArrayDeque<GraphNode<T>>();
		int aCounter = 0;

		for (GraphNode<T> aRoot : theGraph.getNodes()) {
			if (aIndex.containsKey(aRoot)) {
				continue;
			}

			// the depth-first path: each node with the iterator over the successors still to visit
			final List<GraphNode<T>> aPath = Lists.newArrayList();
			final List<Iterator<GraphNode<T>>> aIters = Lists.newArrayList();

			aIndex.put(aRoot, aCounter);
			aLowLink.put(aRoot, aCounter++);
			aStack.push(aRoot);
			aOnStack.add(aRoot);
			aPath.add(aRoot);
			aIters.add(aRoot.getSuccessors().iterator());

			while (!aPath.isEmpty()) {
				final int aTop = aPath.size() - 1;
				final GraphNode<T> aNode = aPath.get(aTop);
				final Iterator<GraphNode<T>> aIter = aIters.get(aTop);

				if (aIter.hasNext()) {
					GraphNode<T> aNext = aIter.next();

					if (!aIndex.containsKey(aNext)) {
						aIndex.put(aNext, aCounter);
						aLowLink.put(aNext, aCounter++);
						aStack.push(aNext);
						aOnStack.add(aNext);
						aPath.add(aNext);
						aIters.add(aNext.getSuccessors().iterator());
					}
					else if (aOnStack.contains(aNext)) {
						aLowLink.put(aNode, Math.min(aLowLink.get(aNode), aIndex.get(aNext)));
					}
				}
				else {
					aPath.remove(aTop);
					aIters.remove(aTop);

					if (aTop > 0) {
						GraphNode<T> aParent = aPath.get(aTop - 1);
						aLowLink.put(aParent, Math.min(aLowLink.get(aParent), aLowLink.get(aNode)));
					}

					if (aLowLink.get(aNode).equals(aIndex.get(aNode))) {
						Set<GraphNode<T>> aComponent = Sets.newLinkedHashSet();
						GraphNode<T> aMember;
						do {
							aMember = aStack.pop();
							aOnStack.remove(aMember);
							aComponent.add(aMember);
						}
						while (aMember != aNode);
						aComponents.add(aComponent);
					}
				}
			}
		}

		return aComponents;
	}
}
