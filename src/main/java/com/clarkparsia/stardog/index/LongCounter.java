package com.clarkparsia.stardog.index;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Keeps track of a count of each value added to it
 *
 */
public final class LongCounter implements Iterable<LongLongCursor> {
    private final LongLongMap counts;

    private static final Comparator<LongPair> pairComparator = new Comparator<LongPair>() {
        @Override
        public int compare(final LongPair lhs, final LongPair rhs) {
            return Longs.compare(lhs.x, rhs.x);
        }
    };

    public LongCounter() {
        counts = new LongLongOpenHashMap();
    }

    public LongCounter(int initialSize) {
        counts = new LongLongOpenHashMap(initialSize);
    }

    /**
     * Add specified value to the counter
     * @param value The value to count
     * @return Previous count
     */
    public long add(final long value) {
        return counts.put(value, counts.get(value) + 1);
    }

    /**
     * Remove specified value from the counter
     * If count drops to zero removes it from the counter
     * @param value The value to count down
     * @return Previous count, or 0 if the value was removed or not present
     */
    public long remove(final long value) {
        if (counts.containsKey(value)) {
            long count = counts.get(value);

            if (count > 1) {
                return counts.put(value, count - 1L);
            }
            else {
                counts.remove(value);
            }
        }

        return 0L;
    }

    /**
     * Return whether or not the counter contains the value
     * @param value Value to check is in the counter
     * @return Whether the specified value is in the counter
     */
    public boolean contains(final long value) {
        return counts.containsKey(value);
    }

    /**
     * Return the count of the specified value
     * @param value Value whose current count is returned
     * @return Current count
     */
    public long count(final long value) {
        return counts.get(value);
    }

    /**
     * Return the number of unique items in the counter
     * @return Number of unique items in the counter
     */
    public long size() {
        return counts.size();
    }

    /**
     * Remove all items from the counter
     */
    public void clear() {
        counts.clear();
    }

    /**
     * Return the items and the corresponding counts as an iterator of cursors
     * @return Items and counts
     */
    public Iterator<LongLongCursor> iterator() {
        return counts.iterator();
    }

    /**
     * Return an array of the items and their corresponding counts in ascending order of the items (i.e. first element of LongPair is the item)
     * @return Sorted array of items and their corresponding counts
     */
    public LongPair[] sorted() {
        final LongPair[] result = new LongPair[counts.size()];

        counts.forEach(new LongLongProcedure() {
            private int index = 0;

            @Override
            public void apply(final long first, final long second) {
                result[index++] = new LongPair(first, second);
            }
        });

        Arrays.sort(result, pairComparator);

        return result;
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
