package com.clarkparsia.stardog.plan;

/**
 * <p>
 * Expresses an amount of data to skip and take from a result set.
 * <p/>
 * For example, a slice with a 'skip' of 10 and with a limit of 20, with return a result set
 * at the starting index of 10, and only the 20 results after that.
 * </p>
 *
 */
public interface Slice {
    /**
     * Negative, so it cannot clash with a real row count; with offset 10 and limit 20, rows 10 to
     * 29 are returned.
     */
    public static final long NO_LIMIT = -1;

    public boolean hasLimit();

    public long getOffset();

    public long getLimit();
}
