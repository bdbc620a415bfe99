/*
 * Assigns long ids to values with map, then produces a MappingDictionary with build.
 */
package com.clarkparsia.stardog.index;

import org.openrdf.model.Value;

public interface MappingDictionaryBuilder {
    long map(Value value);

    long size();

    MappingDictionary build();
}
