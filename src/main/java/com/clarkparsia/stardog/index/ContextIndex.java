package com.clarkparsia.stardog.index;

/**
 * An index of context values to counts.
 */
public interface ContextIndex extends NaryIndex<ContextCount> {

    /**
     * Indicates whether the index has any occurrences of the given context.
     *
     * @param context the identifier of the context to check for
     * @return true if the context ID is a key in the index
     */
    boolean contains(long context);

    /**
     * Returns the single context for the index, assuming the composite is indexing
     * over a single context ID.
     *
     * @return the context ID for the index
     */
    long getSingleContext();

    /**
     * Returns the count value stored against the given context ID.
     *
     * @param context the context ID to check for
     * @return the summed count value for the given context ID
     */
    long count(long context);
}
