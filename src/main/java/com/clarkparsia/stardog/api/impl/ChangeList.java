package com.clarkparsia.stardog.api.impl;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * <p>A list of changes being applied to the database.</p>
 *
 */
public final class ChangeList<T> implements Iterable<Change<T>> {

	/**
	 * The list of changes
	 */
	private final List<Change<T>> changes = Lists.newArrayList();

	/**
	 * Create a new change list
	 */
	private ChangeList() {
	}

	/**
	 * @param <T> the type of the changes
	 * @return an empty change list
	 */
	public static <T> ChangeList<T> create() {
		// The constructor is private, so this is the only way to get a list.
		return new ChangeList<T>();
	}

	/**
	 * Clear the list
	 */
	public void clear() {
		changes.clear();
	}

	/**
	 * Append a single change to the end of the list
	 * @param theChange a change
	 */
	public void append(Change<T> theChange) {
		changes.add(theChange);
	}

	/**
	 * @return the number of changes in the list
	 */
	public int size() {
		return changes.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<Change<T>> iterator() {
		// The iterator is read-only, so its remove() throws UnsupportedOperationException. The
		// list changes only through append and clear.
		return Iterators.unmodifiableIterator(changes.iterator());
	}

	/**
	 * @return true if there are no changes in the list
	 */
	public boolean isEmpty() {
		return changes.isEmpty();
	}
}
