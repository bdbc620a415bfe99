/*
 * The common contract for labelled graphs: vertex and edge mutation, lookup of edges by endpoints
 * and label, neighbour and incident-edge queries, and tests for directedness and connectivity.
 */
package com.clarkparsia.common.graph;

import java.util.Set;

public interface Graph<V, E> {

    public Set<V> getVertices();

    public Set<V> getAdjacentVertices(final V aVertex);

    public Set<Edge<V,E>> getIncidentEdges(final V aVertex);

    public void addVertex(V aVertex);

    public void removeVertex(V aVertex);

    public Edge<V,E> addEdge(final E theLabel, final V theStart, final V theEnd);

    public void removeEdge(final Edge<V,E> theEdge);

    public Edge<V,E>findEdge(final V theStart, final V theEnd, final E theLabel);

    public boolean isDirected();

    public boolean isConnected();
}
