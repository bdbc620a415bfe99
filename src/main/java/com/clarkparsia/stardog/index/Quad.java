package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

/**
 * Represents a context-aware triple stored in an {@link NaryIndex}.
 */
public interface Quad extends Copyable<Quad>, SupportsContext, Comparable<Quad> {
    /**
     * Sentinel ids ANY 0, NONE -1 and ANY_OR_NONE -2 are deprecated but still read, NONE by
     * hasContext in the implementations.
     */
    @Deprecated
    long ANY = 0L;

    @Deprecated
    long NONE = -1L;

    /**
     * MIN below is 0,0,0 with context NONE (-1). MAX puts Long.MAX_VALUE in all four fields.
     */
    @Deprecated
    long ANY_OR_NONE = -2L;

    /**
     * Minimum {@link Quad}. Can be used for bounding.
     */
    static final Quad MIN = new QuadImpl(0,0,0, NONE);

    /**
     * Maximum {@link Quad}. Can be used for bounding.
     */
    static final Quad MAX = new QuadImpl(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);

    /**
     * Get the "X" value of this quad.
     * @return the "X" value.
     */
    long getX();

    /**
     * Get the "Y" value of this quad.
     * @return the "Y" value.
     */
    long getY();

    /**
     * Get the "Z" value of this quad.
     * @return the "Z" value.
     */
    long getZ();

}
