package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.util.BinaryFunction;

import java.util.Comparator;
import java.util.List;

/**
 * Provides a common API for an indexed set semantic operations.
 */
public interface IndexedCollection<T> extends Copyable<IndexedCollection<T>>, SkippingIterable<T> {
	/**
	 * Apply the changes defined in the adds and removes collection to this collection and return true if any updates
	 * were applied.
	 *
	 * @param adds  what has been added to parent
	 * @param removes  what has been removed from parent
	 * @return  true if any changes were computed
	 * @throws IndexException
	 */
	public boolean applyChanges(IndexedCollection<T> adds, IndexedCollection<T> removes) throws IndexException;

	/**
	 * @return the {@link Comparator} used in sorting this index.
	 */
	@Override
	public Comparator<T> comparator();

	/**
	 * Insert the provided element into the index
	 *
	 * @param theValue  the value to insert
	 * @return true if the value was not present in the index
	 * @throws IndexException  if for some reason the insertion is impossible
	 */
	public boolean insert(T theValue) throws IndexException;

	/**
	 * Delete the provided element from the index
	 *
	 * @param theValue  the value to delete
	 * @return true if the value was found in the index
	 * @throws IndexException
	 */
	public boolean delete(T theValue) throws IndexException;

	/**
	 * Test of object contains with this collection
	 *
	 * @param theValue
	 * @return true if the collection contains the value
	 * @throws IndexException
	 */
	public boolean contains(T theValue) throws IndexException;

	/**
	 * Apply the info in in collection to the collection such that any duplicates are resolved by applying the function
	 * to the values.
	 *
	 * @param theValue
	 * @param theFunction
	 * @return  true if the collection was updated
	 */
	public boolean apply(T theValue, BinaryFunction<T, T, T> theFunction) throws IndexException;
	
	/**
	 * Apply the info in in collection to the collection such that any duplicates are resolved by applying the function
	 * to the values.
	 *
	 * @param theCollection
	 * @param theFunction
	 * @return  true if the collection was updated
	 */
	public boolean apply(IndexedCollection<T> theCollection, BinaryFunction<T, T, T> theFunction) throws IndexException;

	/**
	 * Retrieve the item corresponding to the provided key.
	 *
	 * @param theKey
	 * @return the object corresponding to theKey or null if no such object exists.
	 * @throws IndexException
	 */
	public T get(T theKey) throws IndexException;

	/**
	 * Return an iterator give the start and ending range of the iterator
	 *
	 * @param theStart
	 * @param theEnd
	 * @return an iterator
	 */
	public SkippingIterator<T> iterator(T theStart, T theEnd);

	/**
	 * Return an iterator over the this collection starting at theStart
	 *
	 * @param theStart
	 * @return an iterator
	 */
	public SkippingIterator<T> iterator(T theStart);

	/**
	 * @see Iterable#iterator()
	 */
	@Override
	public SkippingIterator<T> iterator();
	
	/**
	 * Returns a list of SkippingIterator over this collection, with the list size governed by
	 * theNumPartitions. The declaration fixes neither whether the partitions are disjoint or
	 * ordered, nor how a collection with fewer values than theNumPartitions is split, so callers
	 * should check the implementation in use before relying on either.
	 */
	public List<SkippingIterator<T>> partitionedIterators(final int theNumPartitions);

	/**
	 * Return the size or the number of values in the collection
	 *
	 * @return the size of the collection
	 */
	public long size();

	/**
	 * Clear the collection thereby removing all its items
	 *
	 * @throws IndexException
	 */
	public void clear() throws IndexException;

	/**
	 * Flush any pending updates to underlying storage
	 *
	 * @throws IndexException
	 */
	public void persist() throws IndexException;
}
