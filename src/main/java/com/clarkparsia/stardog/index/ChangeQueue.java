package com.clarkparsia.stardog.index;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Used to track a set of additions and removals.
 */
public final class ChangeQueue<T> {

	private final Set<T> additions = Sets.newHashSet();
	private final Set<T> removals = Sets.newHashSet();

	/**
	 * Clear out both collections.
	 */
	public void clearQueue() {
		additions.clear();
		removals.clear();
	}

	/**
	 * Record an addition while removing any possible removal record for the
	 * same item.
	 *
	 * @param item the item added
	 * @return false if the item was already in the addition set
	 */
	public boolean recordAdd(T item) {
		// An item is never in both sets. Recording an add after a remove cancels the remove, and
		// the reverse also holds.
		removals.remove(item);
		return additions.add(item);
	}

	/**
	 * Record a removal while removing any possible addition record for the
	 * same item.
	 *
	 * @param item the item removed
	 * @return false if the item was already in the removal set
	 */
	public boolean recordRemove(T item) {
		additions.remove(item);
		return removals.add(item);
	}

	/**
	 * Returns true when both sets are empty.
	 */
	public boolean isEmpty() {
		return additions.isEmpty() && removals.isEmpty();
	}

	/**
	 * The set of additions recorded.
	 */
	public Set<T> getAdditions() {
		// This returns the live set, so later record and clear calls are visible through it.
		return additions;
	}
	
	/**
	 * The set of removals recorded.
	 */
	public Set<T> getRemovals() {
		return removals;
	}

	public int size() {
		// For example, 2 additions and 3 removals give 5.
		return additions.size() + removals.size();
	}

}
