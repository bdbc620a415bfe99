package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.plan.cache.PlanCache;

/**
 * Read side of an index: accessor state plus statistics, size and a plan cache.
 */
public interface IndexReader extends IndexAccessor, IndexGroup {
    SelectivityStatistics getStatistics();

    /**
     * Returns the current size of the index
     * 
     * @return size of the index in number of stored statements
     */
    long size();

    PlanCache getPlanCache();
}
