package com.clarkparsia.algorithms.graph;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * <p>A directed graph with one node per element.</p>
 *
 * @param <T> the type of the elements
 */
public final class DirectedGraph<T> {

	private final Map<T, GraphNode<T>> mNodes = Maps.newLinkedHashMap();

	/**
	 * @return the node of the element, created on first use
	 */
	public GraphNode<T> getNode(final T theElement) {
		GraphNode<T> aNode = mNodes.get(theElement);

		if (aNode == null) {
			aNode = new GraphNode<T>(theElement);
			mNodes.put(theElement, aNode);
		}

		return aNode;
	}

	/**
	 * @return the nodes of the graph in the order they were created (a view)
	 */
	public Collection<GraphNode<T>> getNodes() {
		return Collections.unmodifiableCollection(mNodes.values());
	}
}
