package com.clarkparsia.common.graph;

import java.util.HashSet;
import java.util.Set;

/**
 * An undirected graph. The edge set of each vertex holds every edge touching it, whichever end the vertex
 * is, so an edge is in the sets of both its vertices (once for a self-loop). Start and end of an edge only
 * record the order given when it was added.
 */
public class GraphImpl<V, E> extends AbstractGraph<V, E> {

	public boolean isDirected() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addVertex(final V aVertex) {
		if (!getVertexMap().containsKey(aVertex)) {
			getVertexMap().put(aVertex, new HashSet<Edge<V, E>>());
		}
	}

	/**
	 * Removes the vertex and every edge touching it. An unknown vertex is ignored.
	 */
	public void removeVertex(final V aVertex) {
		final Set<Edge<V, E>> aEdges = getVertexMap().remove(aVertex);

		if (aEdges == null) {
			return;
		}

		for (Edge<V, E> aEdge : aEdges) {
			final Set<Edge<V, E>> aOtherEdges = getVertexMap().get(otherEnd(aEdge, aVertex));

			if (aOtherEdges != null) {
				aOtherEdges.remove(aEdge);
			}
		}
	}

	/**
	 * Adds an edge, and its vertices if they are not in the graph. If an edge with the same label already
	 * joins the two vertices, in either order, that edge is returned and nothing is added.
	 */
	public Edge<V, E> addEdge(final E theLabel, final V theStart, final V theEnd) {
		if (getVertexMap().containsKey(theStart)) {
			final Edge<V, E> aEdge = findEdge(theStart, theEnd, theLabel);

			if (aEdge != null) {
				return aEdge;
			}
		}

		final Edge<V, E> aEdge = new EdgeImpl<V, E>(theLabel, theStart, theEnd);

		addVertex(theStart);
		addVertex(theEnd);

		getVertexMap().get(theStart).add(aEdge);
		getVertexMap().get(theEnd).add(aEdge);

		return aEdge;
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeEdge(final Edge<V, E> theEdge) {
		final Set<Edge<V, E>> aStartEdges = getVertexMap().get(theEdge.getStart());
		final Set<Edge<V, E>> aEndEdges = getVertexMap().get(theEdge.getEnd());

		if (aStartEdges != null) {
			aStartEdges.remove(theEdge);
		}

		if (aEndEdges != null) {
			aEndEdges.remove(theEdge);
		}
	}

	/**
	 * Returns the live set of the edges touching the vertex, or null for a vertex not in the graph.
	 */
	public Set<Edge<V, E>> getIncidentEdges(final V aVertex) {
		return getVertexMap().get(aVertex);
	}

	/**
	 * Returns the vertices joined to the vertex by an edge, itself included if it has a self-loop, or null
	 * for a vertex not in the graph.
	 */
	public Set<V> getAdjacentVertices(final V aVertex) {
		final Set<Edge<V, E>> aEdges = getVertexMap().get(aVertex);

		if (aEdges == null) {
			return null;
		}

		final Set<V> aVertices = new HashSet<V>();

		for (Edge<V, E> aEdge : aEdges) {
			aVertices.add(otherEnd(aEdge, aVertex));
		}

		return aVertices;
	}

	/**
	 * Finds an edge with the label joining the two vertices, in either order. A null label matches only a
	 * null label.
	 *
	 * @return the edge, or null if there is none
	 */
	public Edge<V, E> findEdge(final V theStart, final V theEnd, final E theLabel) {
		final Set<Edge<V, E>> aEdges = getVertexMap().get(theStart);

		if (aEdges == null) {
			return null;
		}

		for (Edge<V, E> aEdge : aEdges) {
			final boolean aLabelMatches = theLabel == null ? aEdge.getLabel() == null : theLabel.equals(aEdge.getLabel());

			if (aLabelMatches && otherEnd(aEdge, theStart).equals(theEnd)) {
				return aEdge;
			}
		}

		return null;
	}

	private V otherEnd(final Edge<V, E> theEdge, final V theVertex) {
		return theEdge.getStart().equals(theVertex) ? theEdge.getEnd() : theEdge.getStart();
	}
}
