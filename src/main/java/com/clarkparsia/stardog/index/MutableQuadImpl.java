/*
 * Holds a quad as four long fields that setters can change in place. Ordering comes from the
 * default quad comparator. Equality compares all four values against any Quad, and hashing uses
 * the same formula as QuadImpl, so both classes can be mixed in sets and maps.
 */
package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

/**
 * Simple {@link Quad} implementation.
 */
public class MutableQuadImpl implements MutableSupportsContext, Quad {
    private long x,y,z,context;

    public MutableQuadImpl(final long x, final long y, final long z, final long context) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.context = context;
    }

    public MutableQuadImpl(final long x, final long y, final long z) {
        // With the three-argument form the context is NONE, so hasContext reports false.
        this(x, y, z, NONE);
    }

    /**
     * Create a new MutableQuadImpl by copying values from another quad.
     * @param quad quad to copy.
     */
    public MutableQuadImpl(final Quad quad) {
        this(quad.getX(), quad.getY(), quad.getZ(), quad.getContext());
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

    public final long getZ() {
        return z;
    }

    public void setZ(long z) {
        this.z = z;
    }

    public final long getContext() {
        return context;
    }

    public void setContext(long context) {
        this.context = context;
    }

    /**
     * Only NONE (-1) means no context; the deprecated ANY value 0 still counts as having one.
     */
    public final boolean hasContext() {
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
    public MutableQuadImpl copy() {
        // Returns a separate instance, so later setter calls on either object leave the other
        // unchanged.
        return new MutableQuadImpl(x, y, z, context);
    }

    @Override
    public int hashCode() {
        // Shifts bind tighter than XOR, so context is shifted right by 2, x right by 1, y is
        // unshifted and z is shifted left by 1; the different shifts usually make swapped values
        // hash differently. The hash follows the current fields, so a quad changed by a setter
        // while inside a hash set or map can no longer be found there.
        return Longs.hashCode(context) >> 2 ^ Longs.hashCode(x) >> 1 ^ Longs.hashCode(y) ^ Longs.hashCode(z) << 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof Quad) {
            final Quad quad = (Quad) o;
            // Accepts any Quad, so a MutableQuadImpl and a QuadImpl with the same four values are
            // equal.
            return x == quad.getX() && y == quad.getY() && z == quad.getZ() && context == quad.getContext();
        }

        return false;
    }

    @Override
    public String toString() {
        // For example, x=1, y=2, z=3 with no context prints as [1, 2, 3, -1].
        return "[" + Longs.join(", ", x, y, z, context) + "]";
    }

}
