/*
 * An immutable edge holding a start, an end and an optional label. equals and hashCode both use
 * all three fields, so edges with the same endpoints and label are interchangeable in hash sets,
 * and a null label matches only another null label.
 */
package com.clarkparsia.common.graph;

public class EdgeImpl<V, E> implements Edge<V, E>{

    private final E label;
    private final V start;
    private final V end;

    public EdgeImpl (final V theStart, final V theEnd) {
        this(null, theStart, theEnd);
    }

    public EdgeImpl (final E theLabel, final V theStart, final V theEnd) {
        start = theStart;
        end = theEnd;
        label = theLabel;
    }

    /**
     * {@inheritDoc}
     */
    public V getEnd() {
        return end;
    }

    /**
     * {@inheritDoc}
     */
    public E getLabel() {
        return label;
    }

    /**
     * {@inheritDoc}
     */
    public V getStart() {
        return start;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Edge) {
            Edge<V,E> aEdge = (Edge<V,E>) obj;

            // Accepts any Edge implementation, not only EdgeImpl, and compares through its
            // getters.
            return start.equals(aEdge.getStart())
                   && end.equals(aEdge.getEnd())
                   && (label != null ? label.equals(aEdge.getLabel()) : (label == null && aEdge.getLabel() == null));

        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + end.hashCode();
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + start.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "<" + start + "," + end + ": " + label +">";
    }

    public V getOtherEnd(final V theVertex) {
        // Compares by reference, not equals, so an equal but distinct vertex object yields null.
        if (theVertex == start) {
            return end;
        }
        else if (theVertex == end) {
            return start;
        }
        return null;
    }
}
