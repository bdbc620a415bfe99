/*
 * Holds a triple as two long values plus a context id, all changeable in place. Ordering comes
 * from the default triple comparator, and equality compares all three values against any Triple.
 */
package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

/**
 * A mutable implementation of {@link Triple}.
 */
public class MutableTripleImpl implements MutableSupportsContext, Triple {
    private long x,y,context;

    public MutableTripleImpl(final long x, final long y, final long context) {
        this.x = x;
        this.y = y;
        this.context = context;
    }

    public MutableTripleImpl(final long x, final long y) {
        // Here -1 marks "no context", which is the value hasContext tests against.
        this(x, y, -1L);
    }

    public final long getX() {
        return x;
    }

    public void setX(long x) {
        this.x = x;
    }

    public final long getY() {
        return y;
    }

    public void setY(long y) {
        this.y = y;
    }

    public final long getContext() {
        return context;
    }

    public void setContext(long context) {
        this.context = context;
    }

    public final boolean hasContext() {
        // Any context other than -1, including 0, counts as present.
        return context != -1L;
    }

    @Override
    public int compareTo(final Triple o) {
        return IndexComparators.Triples.DEFAULT.compare(this, o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableTripleImpl copy() {
        // Returns a separate instance, so setters on the copy do not touch this one.
        return new MutableTripleImpl(x, y, context);
    }

    @Override
    public int hashCode() {
        // Context is shifted right by 1, x is unshifted and y is shifted left by 1 before XOR, so
        // swapping x and y usually changes the hash. Changing a field through a setter changes the
        // hash, which strands the object inside a hash-based collection.
        return Longs.hashCode(context) >> 1 ^ Longs.hashCode(x) ^ Longs.hashCode(y) << 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof Triple) {
            final Triple triple = (Triple) o;
            // Accepts any Triple implementation, and all three values must match, context
            // included.
            return x == triple.getX() && y == triple.getY() && context == triple.getContext();
        }

        return false;
    }

    @Override
    public String toString() {
        return "[" + Longs.join(", ", x, y, context) + "]";
    }

}
