package com.clarkparsia.common.base;

/**
 * An object which can produce a copy of itself.
 *
 * @param <T> the type of the copy
 */
public interface Copyable<T> {

	/**
	 * Creates a copy of this object. The copy shares no mutable state with the original.
	 *
	 * @return the copy
	 */
	public T copy();
}
