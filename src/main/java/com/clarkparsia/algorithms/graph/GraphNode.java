package com.clarkparsia.algorithms.graph;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>A node of a {@link DirectedGraph}, holding the elements it stands for and its outgoing edges.</p>
 *
 * @param <T> the type of the elements
 */
public final class GraphNode<T> {

	private final Set<T> mElements = Sets.newLinkedHashSet();

	private final Set<GraphNode<T>> mSuccessors = Sets.newLinkedHashSet();

	GraphNode(final T theElement) {
		mElements.add(theElement);
	}

	/**
	 * Adds an edge from this node to the given one; adding an edge twice keeps one.
	 */
	public void addEdge(final GraphNode<T> theNode) {
		mSuccessors.add(theNode);
	}

	/**
	 * @return the nodes this node has an edge to (a view)
	 */
	public Set<GraphNode<T>> getSuccessors() {
		return Collections.unmodifiableSet(mSuccessors);
	}

	/**
	 * @return the elements of this node (a view)
	 */
	public Set<T> getElements() {
		return Collections.unmodifiableSet(mElements);
	}

	@Override
	public String toString() {
		return mElements.toString();
	}
}
