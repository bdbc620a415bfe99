package com.clarkparsia.stardog.index.disk;

/**
 * Iterator over primitive {@code long} values; it does not extend
 * {@link java.util.Iterator}.
 */
public interface LongIterator {

    boolean hasNext();

    long next();

    /**
     * next returns 0 instead of throwing, so callers must check hasNext first.
     */
    public static final LongIterator EMPTY = new LongIterator() {
        @Override
        public long next() {
            return 0;
        }

        @Override
        public boolean hasNext() {
            return false;
        }
    };

}
