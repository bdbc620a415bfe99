/*
 * Keeps a shared map from each vertex to a set of edges and leaves edge storage, adjacency and
 * mutation to subclasses, which reach the map through getVertexMap. Its one concrete algorithm,
 * isConnected, runs a breadth-first walk over whatever getAdjacentVertices reports. Its answer for
 * a directed subclass therefore depends on which neighbours that method returns.
 */
package com.clarkparsia.common.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGraph<V, E> implements Graph<V,E> {
    /**
     * The map from each vertex in the graph to its set of edges
     */
    private Map<V,Set<Edge<V,E>>> vertexMap;

    public AbstractGraph() {
        vertexMap = new HashMap<V,Set<Edge<V,E>>>();
    }


    /**
     * Returns the live map, not a copy, so subclasses add and remove vertices by editing it
     * directly.
     */
    protected Map<V, Set<Edge<V, E>>> getVertexMap() {
        return vertexMap;
    }


    /**
     * {@inheritDoc}
     */
    public Set<V> getVertices() {
        // A read-only view that still reflects later changes to the vertex map.
        return Collections.unmodifiableSet(vertexMap.keySet());
    }

    /**
     * {@inheritDoc}
     */
    public abstract Set<V> getAdjacentVertices(V aVertex);

    /**
     * {@inheritDoc}
     */
    public abstract Set<Edge<V, E>> getIncidentEdges(V aVertex);

    /**
     * {@inheritDoc}
     */
    public abstract void addVertex(V aVertex);

    /**
     * {@inheritDoc}
     */
    public abstract void removeVertex(V aVertex);

    /**
     * {@inheritDoc}
     */
    public abstract Edge<V,E> addEdge(final E theLabel, final V theStart, final V theEnd);

    /**
     * {@inheritDoc}
     */
    public abstract void removeEdge(final Edge<V,E> theEdge);

    public abstract Edge<V,E>findEdge(final V theStart, final V theEnd, final E theLabel);

    public abstract boolean isDirected();

    /**
     * {@inheritDoc}
     */
    public boolean isConnected() {
        // An empty graph counts as connected, and returning here also avoids calling next() on an
        // empty key set.
        if (vertexMap.isEmpty()) {
            return true;
        }

        Set<V> aVisitedSet = Sets.newHashSet();
        List<V> aVisitQueue = Lists.newArrayList();

        aVisitQueue.add(vertexMap.keySet().iterator().next());

        while (true) {
            final V aVertex = aVisitQueue.remove(0);
            aVisitedSet.add(aVertex);

            // A vertex reached from two neighbours may be queued twice before it is visited;
            // adding it to the visited set again has no effect on the count.
            for (final V aAdjacentVertex : getAdjacentVertices(aVertex)) {
                if (!aVisitedSet.contains(aAdjacentVertex)){
                    aVisitQueue.add(aAdjacentVertex);
                }
            }

            if (aVisitQueue.isEmpty()){
                break;
            }
        }

        // The graph is connected only if every vertex was reached: for example, edges A-B plus a
        // lone C visit 2 of 3 vertices and return false.
        return aVisitedSet.size() == vertexMap.size();
    }
}
