/*
 * Computes the same nine join counts as a merge join of sorted counter values against unary
 * indexes, but scans each of the S, P and O indexes once for all three counters together.
 * setJoinCardinalities sorts the subject, predicate and object counters once and builds a fresh
 * SelectivityCounter per counter for each index order. getNumberOfJoins feeds every index entry to
 * all three counters, and each keeps its own position and running total. After each scan the
 * totals are copied into the bucket fields named by counter letter, then index letter.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.LongCounter;
import com.clarkparsia.stardog.index.LongPair;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.TripleImpl;
import com.clarkparsia.stardog.index.UnaryIndex;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.google.common.primitives.Longs;

import java.util.Iterator;

@Deprecated
public abstract class RangeSelectivityHistograms2 extends SelectivityHistograms {

    public RangeSelectivityHistograms2(final Index theIndex, final int theMaximumNumberOfBuckets) {
        super(theIndex, theMaximumNumberOfBuckets);
    }

    @Override
    protected void setJoinCardinalities(final IndexReader theConn, final Bucket theBucket, final LongCounter theSubjects, final LongCounter thePredicates, final LongCounter theObjects) {
        final LongPair[] sortedSubjects = theSubjects.sorted();
        final LongPair[] sortedPredicates = thePredicates.sorted();
        final LongPair[] sortedObjects = theObjects.sorted();

        // Fresh counters are needed for each index because a counter's position only moves
        // forward. SS, PS and OS hold the subject, predicate and object results against the S
        // index.
        SelectivityCounter SS = new SelectivityCounter(sortedSubjects);
        SelectivityCounter PS = new SelectivityCounter(sortedPredicates);
        SelectivityCounter OS = new SelectivityCounter(sortedObjects);
        getNumberOfJoins(theConn.getUnaryIndex(IndexOrder.S), SS, PS, OS);
        theBucket.joinSS = SS.mNumJoins;
        theBucket.joinPS = PS.mNumJoins;
        theBucket.joinOS = OS.mNumJoins;

        SelectivityCounter SP = new SelectivityCounter(sortedSubjects);
        SelectivityCounter PP = new SelectivityCounter(sortedPredicates);
        SelectivityCounter OP = new SelectivityCounter(sortedObjects);
        getNumberOfJoins(theConn.getUnaryIndex(IndexOrder.P), SP, PP, OP);
        theBucket.joinSP = SP.mNumJoins;
        theBucket.joinPP = PP.mNumJoins;
        theBucket.joinOP = OP.mNumJoins;

        SelectivityCounter SO = new SelectivityCounter(sortedSubjects);
        SelectivityCounter PO = new SelectivityCounter(sortedPredicates);
        SelectivityCounter OO = new SelectivityCounter(sortedObjects);
        getNumberOfJoins(theConn.getUnaryIndex(IndexOrder.O), SO, PO, OO);
        theBucket.joinSO = SO.mNumJoins;
        theBucket.joinPO = PO.mNumJoins;
        theBucket.joinOO = OO.mNumJoins;
    }

    private void getNumberOfJoins(final UnaryIndex theSingleIndex, final SelectivityCounter... theCounters) {
        // The scan covers the union of the three counters' ranges, from the smallest first value
        // to one past the largest last value. Each counter must hold at least one element, since
        // getMin reads index 0.
        final long start = Longs.min(theCounters[0].getMin(), theCounters[1].getMin(), theCounters[2].getMin());
        final long end = Longs.max(theCounters[0].getMax(), theCounters[1].getMax(), theCounters[2].getMax());

            boolean contin = true;
            Iterator<Triple> iterator = theSingleIndex.iterator(new TripleImpl(start, 0), new TripleImpl(end, 0));
            while (iterator.hasNext() && contin) {
                final Triple next = iterator.next();
                // Every counter sees every index entry in order, so each one performs its own
                // merge join within the shared scan.
                for (final SelectivityCounter counter : theCounters) {
                    contin |= counter.next(next);
                }

            }
    }

    /**
     * A cursor over one ascending array of (value, count) pairs that accumulates the join total as
     * index entries are fed to it in ascending order.
     */
    private class SelectivityCounter {
        public long mNumJoins;
        private int count;
        private final LongPair[] mElements;

        public SelectivityCounter(final LongPair[] theElements) {
            mElements = theElements;
            mNumJoins = 0;
            count = 0;
        }

        /**
         * Pairs with a value below the entry's key are skipped, a matching pair adds the product
         * of the two counts and advances once, and a pair above the key stops the walk until the
         * next entry. For example, pairs (2,3),(6,1) fed entry (6,5): pair 2 is skipped and pair 6
         * adds 5. Returns whether any pairs remain.
         */
        public boolean next(final Triple theNext) {
            while (count < mElements.length) {
                if (theNext.getX() == mElements[count].x) {
                    mNumJoins += mElements[count].y * theNext.getY();
                    count++;
                    break;
                } else if (theNext.getX() > mElements[count].x) {
                    count++;
                } else {
                    return true;
                }
            }
            if (count < mElements.length) {
                return true;
            } else {
                return false;
            }
        }

        public long getMin() {
            return mElements[0].x;
        }

        public long getMax() {
            // One past the largest value, so the largest value lies inside the half-open scan
            // range.
            return mElements[mElements.length - 1].x + 1;
        }
    }

    public static class Factory implements SelectivityStatistics.Factory {

        public SelectivityStatistics.Loader loader() {
            return null;
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return null;
        }

        @Override
        public SelectivityStatistics create(final Index theIndex) {
            return null;
        }
    }
}
