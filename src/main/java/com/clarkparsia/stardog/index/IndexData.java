package com.clarkparsia.stardog.index;

import java.util.Set;

/**
 * <p>The data of an index: the group of indexes of every order of its strategy. Changes never touch an instance that
 * readers may hold; they produce the index data to use from then on.</p>
 */
public interface IndexData extends IndexGroup, Disposable {

	/**
	 * Returns the number of quads in the data.
	 *
	 * @return the size
	 */
	long size();

	/**
	 * Returns index data holding the same indexes with no quads.
	 *
	 * @return the cleared data
	 * @throws IndexException if the data cannot be cleared
	 */
	IndexData clear() throws IndexException;

	/**
	 * Applies the additions and removals and returns the data holding the result.
	 *
	 * @param additions the quads to add
	 * @param removals the quads to remove
	 * @return the updated data
	 * @throws IndexException if the changes cannot be applied
	 */
	IndexData applyChanges(Set<Quad> additions, Set<Quad> removals) throws IndexException;

	/**
	 * Returns data that holds the same quads in their most compact form, for example with differential indexes merged
	 * into the base.
	 *
	 * @return the optimized data, possibly this instance
	 * @throws IndexException if optimizing fails
	 */
	IndexData optimize() throws IndexException;

	/**
	 * Returns the base data that differential data is layered on, or null when this data is the base.
	 *
	 * @return the base data or null
	 */
	IndexData getBaseData();

	/**
	 * Writes the data to its storage.
	 *
	 * @throws IndexException if writing fails
	 */
	void persist() throws IndexException;

	/**
	 * Closes the data.
	 *
	 * @throws IndexException if closing fails
	 */
	void close() throws IndexException;

	/**
	 * Returns true once the data has been closed or disposed.
	 *
	 * @return true if closed
	 */
	boolean isClosed();
}
