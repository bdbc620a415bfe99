package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.a.b.b.a_2;
import com.clarkparsia.a.b.b.c.A;
import com.clarkparsia.a.b.b.c.L;
import com.clarkparsia.a.b.b.c.T;
import com.clarkparsia.a.b.b.h.e;
import com.google.common.base.Predicate;

/**
 * Predicate which accepts only the nodes of type L or A.
 */
public class AxiomConstraintFilter extends e<Boolean> implements Predicate<T> {

	@Override
	protected Boolean defaultVisit(a_2 node) {
		// Uses instanceof, so subclasses of L or A are accepted too; every other node type yields
		// false.
		return node instanceof L || node instanceof A;
	}

	/**
	 * @see com.google.common.base.Predicate#apply(java.lang.Object)
	 */
	@Override
	public boolean apply(T theInput) {
		return theInput.a(this);
	}
}
