package com.clarkparsia.stardog.plan;

/**
 * Says whether a join is an optional and, if so, on which side.
 */
public enum OuterType {
	/**
	 * Not an outer optional.
	 */
	None,

	/**
	 * A left outer optional.
	 */
	LeftOuter,

	/**
	 * A right outer optional.
	 */
	RightOuter
}
