/*
 * Stores trie values in a B+ tree, either one given up front or one built lazily from a
 * BPlusTreeBuilder. Until the tree exists, saved values are appended to the builder. The first
 * read or finish builds the tree and drops the builder; after that, each save is applied to the
 * tree and persisted.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.DiskTrie;
import com.clarkparsia.stardog.util.BinaryFunction;

import java.io.IOException;

/**
 * <p>
 * A disk backed Trie implementation that uses {@link com.clarkparsia.stardog.index.disk.BPlusTree}
 * to store the data in the leaf nodes.
 * </p>
 *
 */
public abstract class BPlusTreeBackedTrie<T> extends DiskTrie<T> {
    private BPlusTree<T> tree;
    /**
     * While tree is null, this builder receives every save; it is set to null once build() has
     * produced the tree.
     */
    private BPlusTreeBuilder<T> builder;

    protected BPlusTreeBackedTrie(BPlusTree<T> backingTree) {
        super();

        tree = backingTree;
        builder = null;
    }

    protected BPlusTreeBackedTrie(BPlusTreeBuilder<T> bPlusTreeBuilder) {
        super();

        this.builder = bPlusTreeBuilder;
    }

    protected void assertTree() throws IOException {
        // Building happens only once: the builder is nulled afterwards, so later calls find the
        // tree and return.
        if (tree == null) {
            tree = builder.build();
            builder = null;
        }
    }

    @Override
    protected T getValueFromDisk(long[] key) throws IOException {
        try {
            assertTree();
            // The key itself is not passed; the tree is queried with the probe value that
            // getEmptyValueForTheKey makes from it.
            return tree.get(getEmptyValueForTheKey(key));
        } catch (IndexException e) {
            throw new IOException(e);
        }
    }

    protected abstract T getEmptyValueForTheKey(long[] key);

    @Override
    protected void saveValueToDisk(long[] key, T val) throws IOException {
        // The key is unused when saving, so val alone decides where it goes. Once a read has built
        // the tree, saves stop going to the builder.
        if (tree != null) {
            try {
                tree.apply(val,  new BinaryFunction<T, T, T>() {
                    @Override
                    public T apply(T theFirst, T theSecond) {
                        // Returns the second argument, so the merge keeps that value rather than
                        // combining the two.
                        return theSecond;
                    }
                });
                // Persisting after every save writes each change out at once instead of holding it
                // until finish.
                tree.persist();
            } catch (IndexException e) {
                throw new IOException(e);
            }
        }
        else {
            builder.add(val);
        }
    }

    @Override
    public void finish() throws IOException {
        // If nothing was ever read, finish builds the tree from everything added; otherwise it
        // only persists.
        if (tree == null) {
            tree = builder.build();
            builder = null;
        }
        else {
            try {
                tree.persist();
            } catch (IndexException e) {
                throw new IOException(e);
            }
        }

    }
}
