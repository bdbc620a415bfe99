package com.clarkparsia.stardog.util;

import com.google.common.base.Predicate;

/**
 * <p>A {@link Predicate} accepting the objects which are instances of a class.</p>
 */
public final class ClassFinder<T> implements Predicate<T> {

	private final Class<?> mClass;

	public ClassFinder(final Class<?> theClass) {
		mClass = theClass;
	}

	@Override
	public boolean apply(final T theObject) {
		return mClass.isInstance(theObject);
	}
}
