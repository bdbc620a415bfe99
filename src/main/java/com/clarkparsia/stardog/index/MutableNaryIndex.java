/*
 * Extends a NaryIndex with clearing and persisting its entries.
 */
package com.clarkparsia.stardog.index;

public interface MutableNaryIndex<T extends SupportsContext> extends NaryIndex<T> {
    void clear() throws IndexException;

    void persist() throws IndexException;

}
