/*
 * Creates accessors of a chosen type from index data, its mappings and selectivity statistics;
 * Index.createAccessor takes one of these.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;

public interface IndexAccessorFactory<T extends IndexAccessor> {
    T create(IndexData data, MappingDictionary mappings, SelectivityStatistics statistics);
}
