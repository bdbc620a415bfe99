/*
 * An immutable quad of four longs. Ordering comes from the default quad comparator, and its
 * equality and hash match MutableQuadImpl's for the same values.
 */
package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

/**
 * Simple {@link Quad} implementation.
 */
public final class QuadImpl implements Quad {
    private final long x,y,z,context;

    public QuadImpl(final long x, final long y, final long z, final long context) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.context = context;
    }

    public QuadImpl(final long x, final long y, final long z) {
        // Defaults the context to NONE, so hasContext reports false.
        this(x, y, z, NONE);
    }

    public final long getX() {
        return x;
    }

    public final long getY() {
        return y;
    }

    public final long getZ() {
        return z;
    }

    public final long getContext() {
        return context;
    }

    public final boolean hasContext() {
        // Only NONE (-1) means no context; 0 counts as present.
        return context != NONE;
    }

    @Override
    public int compareTo(final Quad o) {
        return IndexComparators.Quads.DEFAULT.compare(this, o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QuadImpl copy() {
        // Builds a new instance with the same four values.
        return new QuadImpl(x, y, z, context);
    }

    @Override
    public int hashCode() {
        // Uses the same shifted-XOR formula as MutableQuadImpl, with context shifted right by 2, x
        // right by 1 and z left by 1, so that equal quads of either class hash alike.
        return Longs.hashCode(context) >> 2 ^ Longs.hashCode(x) >> 1 ^ Longs.hashCode(y) ^ Longs.hashCode(z) << 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof Quad) {
            final Quad quad = (Quad) o;
            // Equal to any Quad whose four values all match, mutable ones included.
            return x == quad.getX() && y == quad.getY() && z == quad.getZ() && context == quad.getContext();
        }

        return false;
    }

    @Override
    public String toString() {
        return "[" + Longs.join(", ", x, y, z, context) + "]";
    }
}
