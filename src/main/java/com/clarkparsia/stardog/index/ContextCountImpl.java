/*
 * Holds a fixed count paired with a context id, as an immutable value. Ordering compares context
 * first and then count, treating a zero context on either side as matching any context. Equality
 * and hashing still need both fields to match exactly.
 */
package com.clarkparsia.stardog.index;

import com.google.common.primitives.Longs;

/**
 * Implementation of {@link ContextCount}.
 */
public final class ContextCountImpl implements ContextCount {

    private final long count;
    private final long context;

    public ContextCountImpl(final long count, final long context) {
        this.count = count;
        this.context = context;
    }

    @Override
    public final long getCount() {
        return count;
    }

    @Override
    public final long getContext() {
        return context;
    }

    @Override
    public final boolean hasContext() {
        // A context of -1 means no context is set.
        return context != -1L;
    }

    @Override
    public int compareTo(ContextCount o) {
        long ctx = o.getContext();
        // Example: (count 3, context 0) against (count 5, context 7) compares equal on context and
        // then orders by count, giving a negative result.
        int result = (context == 0L || ctx == 0L) ? 0 : Longs.compare(context, ctx);
        return result == 0 ? Longs.compare(count, o.getCount()) : result;
    }

    @Override
    public ContextCountImpl copy() {
        return new ContextCountImpl(count, context);
    }

    @Override
    public int hashCode() {
        return Longs.hashCode(context) >> 1 ^ Longs.hashCode(count) << 1;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        else if (o instanceof ContextCount) {
            final ContextCount other = (ContextCount) o;
            // Any ContextCount implementation can be equal to this one, provided count and context
            // match exactly, with no zero-context wildcard.
            return count == other.getCount() && context == other.getContext();
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "[" + Longs.join(", ", count, context) + "]";
    }
}
