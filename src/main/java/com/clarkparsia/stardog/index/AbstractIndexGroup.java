/*
 * Holds the indexes of one group in an enum map keyed by each index's order, so a group has at
 * most one index per order. The typed getters cast whatever is stored under an order to the
 * matching type parameter. Subclasses fill the map through add and addAll, and read it back
 * through the getters, getOrders and getIndexes.
 */
package com.clarkparsia.stardog.index;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Set;

public abstract class AbstractIndexGroup<T extends TertiaryIndex, B extends BinaryIndex,
    U extends UnaryIndex, C extends ContextIndex> implements IndexGroup {

    /**
     * Iteration over this map, and over its key and value views, follows the declaration order of
     * IndexOrder.
     */
    private final EnumMap<IndexOrder,NaryIndex<?>> indexMap = Maps.newEnumMap(IndexOrder.class);


    protected AbstractIndexGroup() {
    }

    protected void add(NaryIndex<?> index) {
        // A later index with the same order replaces the earlier one.
        indexMap.put(index.order(), index);
    }

    protected void addAll(Iterable<? extends NaryIndex<?>> iter) {
        for (NaryIndex<?> i : iter) {
            indexMap.put(i.order(), i);
        }
    }

    protected void removeAll() {
        indexMap.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getTertiaryIndex(IndexOrder order) {
        // Yields null when no index is registered under this order.
        return (T) indexMap.get(order);
    }

    @Override
    @SuppressWarnings("unchecked")
    public B getBinaryIndex(IndexOrder order) {
        return (B) indexMap.get(order);
    }

    @Override
    @SuppressWarnings("unchecked")
    public U getUnaryIndex(IndexOrder order) {
        return (U) indexMap.get(order);
    }

    @Override
    @SuppressWarnings("unchecked")
    public C getContextIndex() {
        return (C) indexMap.get(IndexOrder.C);
    }

    @Override
    public Set<IndexOrder> getOrders() {
        // This is a live view of the map's keys, so it reflects later add and removeAll calls.
        return indexMap.keySet();
    }

    protected Collection<? extends NaryIndex<?>> getIndexes() {
        return indexMap.values();
    }
}
