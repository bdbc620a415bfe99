package com.clarkparsia.stardog.icv;

import com.clarkparsia.a.b.b.c.G;
import com.clarkparsia.a.b.b.c.H;
import com.clarkparsia.a.b.b.c.T;
import com.google.common.base.Predicate;

/**
 * Accepts every term that is neither a {@link G} nor a {@link H}.
 */
class TermPredicate extends com.clarkparsia.a.b.b.h.e<Boolean> implements Predicate<T> {
	@Override
	public boolean apply(final T theInput) {
		// Null input is accepted, since instanceof is false for null.
		return !(theInput instanceof G) && !(theInput instanceof H);
	}
}
