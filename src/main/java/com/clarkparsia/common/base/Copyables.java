package com.clarkparsia.common.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for copying objects which may or may not be {@link Copyable}.
 */
public final class Copyables {

	private Copyables() {
	}

	/**
	 * Copies the object when it is {@link Copyable}; any other object, and null, is returned as is.
	 *
	 * @param theObj the object to copy
	 * @return the copy, or the object itself if it cannot be copied
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(final T theObj) {
		if (theObj instanceof Copyable) {
			return (T) ((Copyable<?>) theObj).copy();
		}

		return theObj;
	}

	/**
	 * Creates a new list holding a copy of each element of the given list, in the same order.
	 *
	 * @param theList the list to copy
	 * @return the new list, or null if the list is null
	 */
	public static <T> List<T> copy(final List<T> theList) {
		if (theList == null) {
			return null;
		}

		List<T> aCopy = new ArrayList<T>(theList.size());

		for (T aElem : theList) {
			aCopy.add(copy(aElem));
		}

		return aCopy;
	}
}
