/*
 * A context index over ContextCount entries that can be changed by applying either a single entry
 * or a whole indexed collection.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

public interface MutableContextIndex extends Copyable<MutableContextIndex>, ContextIndex, MutableNaryIndex<ContextCount> {
    boolean apply(ContextCount count) throws IndexException;

    boolean apply(IndexedCollection<ContextCount> collection) throws IndexException;
}
