/*
 * Supplies SkippingLongIterator implementations over nothing, over a numeric range, or over a long
 * array. For the range and linear-scan versions, seek moves to the first value not below its
 * target, consumes it and returns it. seek returns Long.MIN_VALUE once the values run out, and
 * callers detect the end by that value. forArray uses linear scanning below 100 entries and binary
 * search otherwise.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.util.ArrayUtil;

import java.util.Arrays;

public class LongIterators {
    /**
     * Holds no state, so a single instance is shared by all callers.
     */
    private static SkippingLongIterator EMPTY_ITERATOR = new SkippingLongIterator() {
        @Override
        public long next() {
            return Long.MIN_VALUE;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public long seek(long ignore) {
            return Long.MIN_VALUE;
        }
    };

    public static SkippingLongIterator emptyIterator() {
        return EMPTY_ITERATOR;
    }

    public static SkippingLongIterator forArray(long[] toWrap) {
       // Wraps toWrap without copying it; seeking expects its values in ascending order.
       return (toWrap.length < 100) ? new LinearScanLongIterator(toWrap)
                                      : new BinarySearchLongIterator(toWrap);
    }

    public static SkippingLongIterator forUnboundedRange(long start) {
        return forRange(start, Long.MAX_VALUE);
    }

    /**
     * end is exclusive, e.g. forRange(3, 5) yields 3 and then 4.
     */
    public static SkippingLongIterator forRange(final long start, final long end) {
        return new SkippingLongIterator() {
           private long position = start;

           @Override
           public boolean hasNext() {
               return position < end;
           }

           @Override
           public long next() {
               final long returnValue = position;

               ++position;

               return returnValue;
           }

           @Override
           public long seek(long i) {
               // Never moves backwards: seeking 2 while at position 4 returns 4.
               if (i > position) {
                   position = i;
               }

               return hasNext() ? next() : Long.MIN_VALUE;
           }
       };
    }

    private static class LinearScanLongIterator extends ArrayLongIterator {
        public LinearScanLongIterator(long[] data) {
            super(data);
        }

        @Override
        public long seek(final long to) {
            // Resumes from the current position, so a series of rising seeks costs one pass over
            // the array in total.
            while (hasNext() && mData[mPos] < to) {
                ++mPos;
            }

            return hasNext() ? next() : Long.MIN_VALUE;
        }
    }

    private static class BinarySearchLongIterator extends ArrayLongIterator {
        public BinarySearchLongIterator(long[] data) {
            super(data);
        }

        @Override
        public long seek(long to) {
            // Searches only from mPos onward, so values already consumed are never revisited.
            mPos = Arrays.binarySearch(mData, mPos, mData.length, to);

            if (mPos < 0) {
                mPos = ArrayUtil.normalizeAfter(mPos);
            }

            return hasNext() ? next() : Long.MIN_VALUE;
        }
    }

    private static abstract class ArrayLongIterator implements SkippingLongIterator {
        protected long[] mData;
        protected int mPos = 0;

        public ArrayLongIterator(long[] data) {
            mData = data;
        }

        @Override
        public boolean hasNext() {
            return mPos < mData.length;
        }

        @Override
        public long next() {
            return mData[mPos++];
        }

        public void reset() {
            mPos = 0;
        }
    }
}
