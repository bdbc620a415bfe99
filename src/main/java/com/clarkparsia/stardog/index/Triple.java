package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Copyable;

/**
 * Interface for a immutable triple structure.
 */
public interface Triple extends Copyable<Triple>, SupportsContext, Comparable<Triple> {
	/**
	 * Constant representing any numeric value can be represented by this triple component, except the NONE value
	 */
	@Deprecated
	long ANY = 0;
	
	/**
	 * Constant representing NO value can be represented by this triple component.
	 */
	@Deprecated
	long NONE = -1;

	/**
	 * A Triple which is guaranteed to always be less than any other Triple in a standard comparison
	 */
	Triple MIN = new TripleImpl(0, 0, -2);

	/**
	 * A Triple which is guaranteed to always be greater than any other Triple in a standard comparison
	 */
	Triple MAX = new TripleImpl(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
	
	/**
	 * These two values plus getContext make up the triple. TripleImpl.equals compares all three
	 * against any Triple.
	 */
	long getX();

	long getY();
}
