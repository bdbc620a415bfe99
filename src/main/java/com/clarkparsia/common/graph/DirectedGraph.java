/*
 * A directed graph that adds root vertices and separate outgoing and incoming edge sets per
 * vertex.
 */
package com.clarkparsia.common.graph;

import java.util.Set;

public interface DirectedGraph<V,E> extends Graph<V,E> {

    public Set<V> getRoots();
    public Set<Edge<V,E>> getOutgoingEdges(final V theVertex);
    public Set<Edge<V,E>> getIncomingEdges(final V theVertex);
}
