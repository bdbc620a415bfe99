package com.clarkparsia.common.graph;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Wraps another graph and tracks which of its vertices and edges are still unmarked, so callers
 * can visit elements and mark them as they go. Queries pass straight to the wrapped graph, while
 * each mutation also updates the two unmarked sets, so new elements start unmarked and removed
 * ones disappear. Changes made to the wrapped graph directly are not seen until resetMarking
 * rebuilds both sets.
 */
public class MarkableGraph<V,E> implements Graph<V, E> {
    private Graph<V, E> graph;

    private Set<V> unmarkedVertices;

    private Set<Edge<V,E>> unmarkedEdges;


    public MarkableGraph(final Graph<V,E> theGraph) {
        graph = theGraph;
        resetMarking();
    }

    public Set<V> getUnmarkedVertices() {
        // Returns the live set, which later mark calls shrink.
        return unmarkedVertices;
    }

    public Set<Edge<V,E>> getUnmarkedEdges() {
        return unmarkedEdges;
    }

    public void mark(final V theVertex) {
        // A vertex that is not in the wrapped graph is ignored.
        if (graph.getVertices().contains(theVertex)){
            unmarkedVertices.remove(theVertex);
        }
    }

    public void mark(final Edge<V,E> theEdge) {
        unmarkedEdges.remove(theEdge);
    }

    public void resetMarking() {
        unmarkedVertices = Sets.newHashSet(graph.getVertices());

        unmarkedEdges = Sets.newHashSet();
        for (V aVertex : graph.getVertices()) {
            // Each edge is reported by both of its endpoints; the set keeps one copy.
            unmarkedEdges.addAll(graph.getIncidentEdges(aVertex));
        }
    }

    /**
     * {@inheritDoc}
     */
    public Set<V> getVertices() {
        return graph.getVertices();
    }

    /**
     * {@inheritDoc}
     */
    public Set<V> getAdjacentVertices(V aVertex) {
        return graph.getAdjacentVertices(aVertex);
    }

    /**
     * {@inheritDoc}
     */
    public Set<Edge<V, E>> getIncidentEdges(V aVertex) {
        return graph.getIncidentEdges(aVertex);
    }

    /**
     * {@inheritDoc}
     */
    public void addVertex(V aVertex) {
        graph.addVertex(aVertex);
        unmarkedVertices.add(aVertex);
    }

    /**
     * {@inheritDoc}
     */
    public void removeVertex(V aVertex) {
        if (graph.getVertices().contains(aVertex)) {
            // Incident edges must be collected before the vertex is removed, because the graph can
            // no longer report them afterwards.
            unmarkedEdges.removeAll(graph.getIncidentEdges(aVertex));
        }
        graph.removeVertex(aVertex);
        unmarkedVertices.remove(aVertex);
    }

    /**
     * {@inheritDoc}
     */
    public Edge<V, E> addEdge(E theLabel, V theStart, V theEnd) {
        Edge<V,E> aEdge = graph.findEdge(theStart, theEnd, theLabel);
        // An existing matching edge is returned unchanged and keeps its marked or unmarked state.
        if (aEdge == null) {
            if (!graph.getVertices().contains(theStart)) {
                unmarkedVertices.add(theStart);
            }
            if (!graph.getVertices().contains(theEnd)) {
                unmarkedVertices.add(theEnd);
            }
            aEdge = graph.addEdge(theLabel, theStart, theEnd);
            unmarkedEdges.add(aEdge);
        }

        return aEdge;
    }

    /**
     * {@inheritDoc}
     */
    public void removeEdge(Edge<V, E> theEdge) {
        graph.removeEdge(theEdge);
        unmarkedEdges.remove(theEdge);
    }


    /**
     * {@inheritDoc}
     */
    public Edge<V, E> findEdge(V theStart, V theEnd, E theLabel) {
        return graph.findEdge(theStart, theEnd, theLabel);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirected() {
        return graph.isDirected();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConnected() {
        return graph.isConnected();
    }


}
