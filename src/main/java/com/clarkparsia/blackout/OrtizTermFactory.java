package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.Function;

import java.util.List;

/**
 * <p>Creates terms for the query model: constants for entities, and built-in atoms for filter
 * tests and binds.</p>
 */
public final class OrtizTermFactory {

	private OrtizTermFactory() {
	}

	public static FunctionalTerm constant(final Entity theEntity) {
		return TermFactory.constant(theEntity.getName());
	}

	/**
	 * A built-in that binds its first argument to the value of the function over the others.
	 */
	public static FunctionalTerm swrlBindAssertion(final Function theFunction, final List<Term> theArgs) {
		return TermFactory.getFunctionalTerm(TermType.BIND, TermFactory.nameOf(theFunction), theArgs);
	}

	/**
	 * A built-in that holds when the function over the arguments is true.
	 */
	public static FunctionalTerm swrlEvalAssertion(final Function theFunction, final List<Term> theArgs) {
		return TermFactory.getFunctionalTerm(TermType.BUILT_IN, TermFactory.nameOf(theFunction), theArgs);
	}
}
