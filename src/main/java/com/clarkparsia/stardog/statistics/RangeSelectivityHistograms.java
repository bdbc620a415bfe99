/*
 * Computes a bucket's join counts by merge-joining sorted value counts against unary indexes.
 * setJoinCardinalities sorts each of the subject, predicate and object counters once and reuses
 * that array for the S, P and O indexes. getNumberOfJoins scans the index only over the range the
 * sorted values cover and sums the products of matching counts.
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

import java.util.Iterator;

@Deprecated
public abstract class RangeSelectivityHistograms extends SelectivityHistograms {

    public RangeSelectivityHistograms(final Index theIndex, final int theMaximumNumberOfBuckets) {
        super(theIndex, theMaximumNumberOfBuckets);
    }

    @Override
    protected void setJoinCardinalities(final IndexReader theConn, final Bucket theBucket, final LongCounter theSubjects, final LongCounter thePredicates, final LongCounter theObjects) {
        // The sorted array is reused for all three index orders, so each counter is sorted once
        // rather than three times.
        LongPair[] sorted = theSubjects.sorted();
        theBucket.joinSS = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.S));
        theBucket.joinSP = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.P));
        theBucket.joinSO = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.O));

        sorted = thePredicates.sorted();
        theBucket.joinPS = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.S));
        theBucket.joinPP = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.P));
        theBucket.joinPO = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.O));


        sorted = theObjects.sorted();
        theBucket.joinOS = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.S));
        theBucket.joinOP = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.P));
        theBucket.joinOO = getNumberOfJoins(sorted, theConn.getUnaryIndex(IndexOrder.O));

    }

    private long getNumberOfJoins(final LongPair[] theElements, final UnaryIndex theSingleIndex) {
        // Empty input returns 0 before elements 0 and length-1 are read.
        if (theElements.length == 0) {
            return 0;
        } else {
            long nJoins = 0;

            final long start = theElements[0].x;
            // End is one past the largest value, so the largest value itself falls inside the
            // scanned range.
            final long end = theElements[theElements.length - 1].x + 1;

            int count = 0;
            Iterator<Triple> iterator = theSingleIndex.iterator(new TripleImpl(start, 0), new TripleImpl(end, 0));
            // This is a merge join, so both the sorted pairs and the index entries must be
            // ascending by x. The loop stops early once every pair has been used.
            while (iterator.hasNext() && count < theElements.length) {
                final Triple next = iterator.next();
                while (count < theElements.length) {
                    // A match adds the product of the two counts and moves to the next pair. A
                    // pair below the current index key has no entry and is skipped, and a pair
                    // above it waits for the next index entry. For example, pairs (3,2),(5,4)
                    // against entries (3,10),(4,1),(5,7): key 3 adds 20, key 4 is below pair 5 so
                    // the inner loop breaks, key 5 adds 28, total 48.
                    if (next.getX() == theElements[count].x) {
                        nJoins += theElements[count].y * next.getY();
                        count++;
                        break;
                    } else if (next.getX() > theElements[count].x) {
                        count++;
                    } else {
                        break; //while loop
                    }
                }
            }
            return nJoins;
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
