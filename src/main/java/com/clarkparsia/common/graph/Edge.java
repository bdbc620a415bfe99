package com.clarkparsia.common.graph;

public interface Edge<V, E> {

    /**
     * Return the vertex that starts this Edge
     *
     * @return the starting vertex
     */
    public V getStart();

    /**
     * Return the vertex that ends this Edge
     *
     * @return the ending vertex
     */
    public V getEnd();

    /**
     * Returns the vertex opposite theVertex.
     */
    public V getOtherEnd(final V theVertex);

    /**
     * Return the label for this edge
     *
     * @return the label
     */
    public E getLabel();
}
