/*
 * Contract for a view of an index that can be open or closed and exposes its value-to-ID mappings.
 */
package com.clarkparsia.stardog.index;

public interface IndexAccessor {
    boolean isOpen();

    void close() throws IndexException;

    MappingDictionary getMappings();
}
