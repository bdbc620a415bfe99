package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Copyable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * <p>Expresses the <em>sort order</em> of a {@link PlanNode} in a query plan.
 * The invariant of this value object is that it must always have a list of sort variables (i.e. 'keys').  Lack of sorting must be explicitly stated
 * by setting the provided <tt>sort variable</tt> to {@link SortType#UNSORTED} (i.e. -1).  Therefore, never use <tt>null</tt> explicitly in the {@link #sortKeys} collection.</p>
 */
public final class SortType implements Copyable<SortType> {

    /**
     * Represents the expression sort order.
     */
    public static final SortType EXPRESSION = new SortType(-2);

    /**
     * Flag for marking a node as non-distinct, with duplicates possibly adjacent.
     */
    private final boolean adjacentDuplicates;

    /**
     * Sort type of unsorted input.
     */
    public static final SortType UNSORTED = new SortType(-1);

    private final ImmutableSet<Integer> sortKeys;

    /**
     * Single-key constructors always yield a one-element set; passing -1 gives UNSORTED's keys.
     */
    public SortType(final int sortKey) {
        this(sortKey, false);
    }

    public SortType(final int sortKey, final boolean dupsAdjacent) {
        this.sortKeys = ImmutableSet.of(sortKey);
        adjacentDuplicates = dupsAdjacent;
    }

    public SortType(final ImmutableSet<Integer> sortKeys) {
        this(sortKeys, false);
    }

    public SortType(final ImmutableSet<Integer> sortKeys, final boolean dupsAdjacent) {
        // Null or empty input falls back to {-1}, so sortKeys is never empty.
        this.sortKeys = sortKeys != null && !sortKeys.isEmpty() ? sortKeys : UNSORTED.getSortKeys();
        adjacentDuplicates = dupsAdjacent;
    }

    public boolean duplicatesAdjacent() {
        return adjacentDuplicates;
    }

    public ImmutableSet<Integer> getSortKeys() {
        return sortKeys;
    }

    public boolean isSorted() {
        // Only the exact set {-1} counts as unsorted; {-1, 3} and EXPRESSION's {-2} both count as
        // sorted.
        return !sortKeys.equals(UNSORTED.sortKeys);
    }

    public boolean isCompatible(SortType type) {
        return type != null && this.isCompatible(type.getSortKeys());
    }

    public boolean isCompatible(int sortKey) {
        return sortKeys.contains(sortKey);
    }

    /**
     * True if any one key is shared: {1,2} against {2,5} is true; an empty collection gives false.
     */
    public boolean isCompatible(final Collection<Integer> sortKeys) {
        for (final int sortKey : sortKeys) {
            if (this.sortKeys.contains(sortKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example {1,2} with {2,3} gives {2}; {1} with {3} gives {-1}, unsorted. The result always
     * has duplicatesAdjacent false.
     */
    public SortType intersect(final Collection<Integer> others) {
        final Set<Integer> intersection = Sets.newHashSet(sortKeys);
        intersection.retainAll(others);
        if (intersection.isEmpty()) {
            intersection.addAll(UNSORTED.getSortKeys());
        }
        return new SortType(ImmutableSet.copyOf(intersection));
    }

    public SortType intersect(final int other) {
        if (this.isCompatible(other)) {
            return new SortType(other);
        } else {
            return new SortType(UNSORTED.getSortKeys());
        }
    }

    public SortType intersect(final SortType other) {
        // other must be non-null here, unlike in isCompatible(SortType).
        return this.intersect(other.getSortKeys());
    }

    public int getSingleSortKey() {
        // Constructors keep the set non-empty, so the first branch is never taken; with several
        // keys this returns the first in insertion order.
        return sortKeys.isEmpty() ? UNSORTED.getSingleSortKey() : sortKeys.iterator().next();
    }

    @Override
    public boolean equals(final Object that) {
        // Only keys take part in equality and hashing; types differing only in duplicatesAdjacent
        // are equal.
        return that instanceof SortType && this.sortKeys.equals(((SortType) that).getSortKeys());

    }

    @Override
    public int hashCode() {
        return sortKeys.hashCode();
    }

    @Override
    public SortType copy() {
        return new SortType(this.sortKeys, this.adjacentDuplicates);
    }

    @Override
    public String toString() {
        return "SortType" + sortKeys;
    }
}
