package com.clarkparsia.pellet.api.term.visitor;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.FilterAtom;

/**
 * <p>Visitor of terms whose visit methods go to {@link #defaultVisit} unless overridden.</p>
 */
public abstract class BaseTermVisitorVoid {

	/**
	 * Called for the terms without a visit method of their own, and by the visit methods not overridden.
	 */
	public abstract void defaultVisit(final Term theTerm);

	public void visit(final FilterAtom theAtom) {
		defaultVisit(theAtom);
	}

	public void visit(final BindAtom theAtom) {
		defaultVisit(theAtom);
	}
}
