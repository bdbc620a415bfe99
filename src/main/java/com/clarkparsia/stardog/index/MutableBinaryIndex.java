/*
 * A binary index over quads that can be changed by applying either a single quad or a whole
 * indexed collection.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

public interface MutableBinaryIndex extends Copyable<MutableBinaryIndex>, BinaryIndex, MutableNaryIndex<Quad> {
    boolean apply(Quad quad) throws IndexException;

    boolean apply(IndexedCollection<Quad> collection) throws IndexException;
}
