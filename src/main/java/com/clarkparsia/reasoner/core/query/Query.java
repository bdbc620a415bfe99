package com.clarkparsia.reasoner.core.query;

import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>A conjunctive query over a knowledge base: a list of axioms whose arguments may be variables. An
 * answer binds the variables so that every axiom is entailed.</p>
 */
public final class Query {

	private final List<Axiom> mAtoms;

	Query(final List<Axiom> theAtoms) {
		mAtoms = ImmutableList.copyOf(theAtoms);
	}

	public List<Axiom> getAtoms() {
		return mAtoms;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Query && mAtoms.equals(((Query) theObj).mAtoms);
	}

	@Override
	public int hashCode() {
		return mAtoms.hashCode();
	}

	@Override
	public String toString() {
		return Joiner.on(", ").join(mAtoms);
	}
}
