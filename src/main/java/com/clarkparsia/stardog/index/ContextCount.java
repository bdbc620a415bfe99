package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

/**
 * A data structure for tracking a count over a graph/context.
 */
public interface ContextCount extends Copyable<ContextCount>, SupportsContext, Comparable<ContextCount> {

    /**
     * How many times a context occurs with no regard to value.
     *
     * @return the number of occurrences for the context
     */
    public long getCount();

}
