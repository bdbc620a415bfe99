/*
 * A unary index over triples that can be changed by applying either a single triple or a whole
 * indexed collection.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

public interface MutableUnaryIndex extends Copyable<MutableUnaryIndex>, MutableNaryIndex<Triple>, UnaryIndex {
    boolean apply(Triple t) throws IndexException;

    boolean apply(IndexedCollection<Triple> collection) throws IndexException;
}
