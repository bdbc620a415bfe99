/*
 * A tertiary quad index that takes a batch of additions and a batch of removals in a single
 * applyChanges call.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

public interface MutableTertiaryIndex extends Copyable<MutableTertiaryIndex>, MutableNaryIndex<Quad>, TertiaryIndex {
    boolean applyChanges(IndexedCollection<Quad> adds, IndexedCollection<Quad> removes) throws IndexException;

}
