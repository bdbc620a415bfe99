package com.clarkparsia.stardog.index;

/**
 * Represents an {@link Index} of {@link Triple}s (ie, 2 values <x, y, context >).
 */
public interface UnaryIndex extends NaryIndex<Triple> {
	
	/**
	 * Return true if this index contains the given values.
	 * 
	 * @param v1 the 1st item to check in the triple 
	 * @param v2 the 2nd item to check in the triple
	 * @return true if this index contains the given values, false otherwise
	 */
	public boolean contains(long v1, long v2);

	/**
	 * Takes the same pair of values as contains, in the same order.
	 */
	public long count(long value1, long value2);
}
