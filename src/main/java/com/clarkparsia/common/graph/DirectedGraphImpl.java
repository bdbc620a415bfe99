/*
 * Stores a directed graph with two edge sets per vertex: the inherited vertex map holds outgoing
 * edges and incomingEdgeMap holds incoming ones, and every edge sits in both. Edges are unique by
 * start, end and label, so addEdge returns an existing match rather than adding a copy. A cached
 * roots set holds the vertices without incoming edges. addVertex, addEdge and removeVertex keep it
 * current, while removeEdge drops it so that getRoots rebuilds it on the next call.
 */
package com.clarkparsia.common.graph;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirectedGraphImpl<V, E> extends AbstractGraph<V,E> implements DirectedGraph<V, E> {

    /**
     * Map of vertex to incoming edge set in the full graph
     */
    private Map<V, Set<Edge<V,E>>> incomingEdgeMap;

    /**
     * The set of roots in the graph
     */
    private Set<V> roots;

    public DirectedGraphImpl() {
        super();
        incomingEdgeMap = new HashMap<V,Set<Edge<V,E>>>();
        roots = new HashSet<V>();
    }

    public boolean isDirected() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Edge<V, E> addEdge(final E theLabel, final V theStart, final V theEnd) {
        Edge<V,E> aEdge = null;

        // findEdge needs the start vertex's edge sets to exist, so the lookup is skipped for a
        // start vertex not yet in the graph.
        if (getVertexMap().containsKey(theStart)) {
            aEdge = findEdge(theStart, theEnd, theLabel);
            if (aEdge != null) {
                return aEdge;
            }
        }

        aEdge = new EdgeImpl<V, E>(theLabel, theStart, theEnd);


        // Both endpoints must be registered before their edge sets are fetched, since those
        // getters return null for unknown vertices.
        addVertex(theStart);
        addVertex(theEnd);

        getOutgoingEdges(theStart).add(aEdge);
        getIncomingEdges(theEnd).add(aEdge);

        // The end now has an incoming edge, so it stops being a root; a self-loop thus removes its
        // own vertex from the roots.
        if (roots != null) {
            roots.remove(theEnd);
        }

        return aEdge;
    }




    /**
     * {@inheritDoc}
     */
    public Set<Edge<V, E>> getIncidentEdges(final V aVertex) {
        // A live union view of the two sets; a self-loop appears in it only once.
        return Sets.union(getOutgoingEdges(aVertex), getIncomingEdges(aVertex));
    }

    /**
     * {@inheritDoc}
     */
    public Set<Edge<V, E>> getIncomingEdges(final V theVertex) {
        return incomingEdgeMap.get(theVertex);
    }
    
    /**
     * {@inheritDoc}
     */
    public void addVertex(V aVertex) {
        // A new vertex has no incoming edges, so it starts as a root; adding a known vertex again
        // changes nothing.
        if (!getVertexMap().containsKey(aVertex)) {
            getVertexMap().put(aVertex, new HashSet<Edge<V,E>>());
            incomingEdgeMap.put(aVertex, new HashSet<Edge<V,E>>());

            if (roots != null) {
                roots.add(aVertex);
            }
        }
    }

    /**
     * Collects the end of each outgoing edge, so only successors count as adjacent; returns null
     * for a vertex not in the graph.
     */
    public Set<V> getAdjacentVertices(final V aVertex) {
        Set<Edge<V,E>> aOutgoing = getOutgoingEdges(aVertex);
        if (aOutgoing != null) {
            Set<V> aSet = new HashSet<V>();

            for (Edge<V,E> aEdge : aOutgoing) {
                aSet.add(aEdge.getEnd());
            }

            return aSet;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void removeVertex(V aVertex) {
        if (!getVertexMap().containsKey(aVertex)) {
            return;
        }

        //remove this vertex from the other vertex's incoming adjacency map and outgoing adjacency map
        for (Edge<V,E> aEdge : getIncomingEdges(aVertex)) {
            // Each edge is detached from the other vertex's set before this vertex's own sets are
            // discarded.
            getOutgoingEdges(aEdge.getStart()).remove(aEdge);
        }

        for (Edge<V,E> aEdge : getOutgoingEdges(aVertex)) {
            getIncomingEdges(aEdge.getEnd()).remove(aEdge);

            // A target left with no incoming edges becomes a root.
            if (roots != null && getIncomingEdges(aEdge.getEnd()).isEmpty()) {
                roots.add(aEdge.getEnd());
            }
        }

        //then remove this vertex from the in and out adjacency maps
        incomingEdgeMap.remove(aVertex);
        getVertexMap().remove(aVertex);

        if (roots != null) {
            roots.remove(aVertex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeEdge(Edge<V, E> theEdge) {
        getOutgoingEdges(theEdge.getStart()).remove(theEdge);
        getIncomingEdges(theEdge.getEnd()).remove(theEdge);

        //edge removal can possibly add a new root to the graph
        roots = null;
    }

    /**
     * {@inheritDoc}
     */
    public Set<V> getRoots() {
        // roots is null after removeEdge; the rebuilt set is cached, and the live internal set is
        // what gets returned.
        return roots != null ? roots : computeRoots();
    }

    private Set<V> computeRoots() {
        roots = new HashSet<V>(getVertexMap().keySet());

        for (V aVertex : getVertexMap().keySet()) {
            // Every edge appears among the outgoing edges of its start, so each edge's end is
            // removed; for example, A->B and B->C leave only A.
            for (Edge<V,E> aEdge : getIncidentEdges(aVertex)) {
                roots.remove(aEdge.getEnd());
            }
        }

        return roots;
    }

    /**
     * {@inheritDoc}
     */
    public Set<Edge<V, E>> getOutgoingEdges(final V aVertex) {
        return getVertexMap().get(aVertex);
    }

    /**
     * {@inheritDoc}
     */
    public Edge<V,E> findEdge(final V theStart, final V theEnd, final E theLabel) {
        for (Edge<V,E> aEdge : getIncidentEdges(theStart)) {
            // Two null labels count as equal, matching EdgeImpl.equals; the two-argument findEdge
            // below ignores labels and returns the first edge between the pair.
            if (aEdge.getEnd().equals(theEnd) && aEdge.getStart().equals(theStart)
                && (theLabel == null && aEdge.getLabel() == null || theLabel != null && theLabel.equals(aEdge.getLabel()))) {
                return aEdge;
            }
        }

        return null;
    }

    public Edge<V,E> findEdge(final V theStart, final V theEnd) {
        for (Edge<V,E> aEdge : getIncidentEdges(theStart)) {
            if (aEdge.getEnd().equals(theEnd) && aEdge.getStart().equals(theStart)) {
                return aEdge;
            }
        }

        return null;
    }
}
