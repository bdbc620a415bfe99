package com.clarkparsia.stardog.plan;

/**
 * <p>Possible join types</p>
 */
public enum JoinType {
	/**
	 * Costs has a formula for each value; any new value would be costed at Double.MAX_VALUE.
	 */
	Hash,
	Merge,
	Loop
}
