package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.stardog.index.Disposable;
import com.clarkparsia.stardog.index.IndexedCollection;

/**
 * A disk-backed B+ tree holding sorted elements.
 */
public interface BPlusTree<T> extends Disposable, IndexedCollection<T> {

    /**
     * Returns a BPlusTree of the same element type as this one.
     */
    BPlusTree<T> copy();

    boolean isReadOnly();
}
