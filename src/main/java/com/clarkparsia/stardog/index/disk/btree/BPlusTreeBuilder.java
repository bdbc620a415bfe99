package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.disk.BPlusTree;

import java.io.IOException;

/**
 * <p>
 * A builder interface for {@link com.clarkparsia.stardog.index.disk.BPlusTree}.
 * </p>
 *
 */
public interface BPlusTreeBuilder<T> {
    /**
     * <p>
     * Add a value to the tree.
     * </p>
     *
     * @param val the value to add
     * @throws IOException
     */
    public void add(T val) throws IOException;
    /**
     * <p>
     * Build the underlying {@link com.clarkparsia.stardog.index.disk.BPlusTree}
     * and return it.
     * </p>
     *
     * @return The tree with all the added contents
     * @throws IOException
     */
    public BPlusTree<T> build() throws IOException;
    /**
     * <p>
     * Closes this tree builder.
     * </p>
     *
     * @throws IOException
     */
    public void close() throws IOException;
}
