package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.a.b.b.c.H;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.google.common.base.Predicate;

/**
 * Accepts every term that is neither a {@link Declaration} nor a {@link H}.
 */
class TermPredicate extends com.clarkparsia.owl.model.core.NodeVisitor<Boolean> implements Predicate<Axiom> {
	@Override
	public boolean apply(final Axiom theInput) {
		// Null input is accepted, since instanceof is false for null.
		return !(theInput instanceof Declaration) && !(theInput instanceof H);
	}
}
