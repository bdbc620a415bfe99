package com.clarkparsia.common.collect;

import java.util.Map;

/**
 * Additional utilities for {@link Map maps} not found in Guava's <code>Maps</code>.
 */
public final class Maps2 {

	private Maps2() {
	}

	/**
	 * Removes the entries with the given keys from the map.
	 *
	 * @param theMap the map
	 * @param theKeys the keys to remove
	 */
	public static <K> void removeKeys(final Map<K, ?> theMap, final Iterable<? extends K> theKeys) {
		for (K aKey : theKeys) {
			theMap.remove(aKey);
		}
	}
}
