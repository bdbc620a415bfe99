/*
 * Stores an axiom kind and its ordered argument terms, with equality on both, so axioms can be
 * grouped and compared.
 */
package com.clarkparsia.reasoner.core.model.axiom;

import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>An axiom of the reasoner's model: a kind and its arguments. With variables among the arguments
 * it is a query atom.</p>
 */
public final class Axiom {

	private final AxiomType mType;

	private final List<Expression> mArguments;

	public Axiom(final AxiomType theType, final Expression... theArguments) {
		mType = theType;
		// Copying the varargs array means later writes to it do not change the axiom; Guava
		// rejects null arguments.
		mArguments = ImmutableList.copyOf(theArguments);
	}

	public AxiomType getType() {
		return mType;
	}

	public List<Expression> getArguments() {
		return mArguments;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the argument count.
	 */
	public Expression getArgument(final int theIndex) {
		return mArguments.get(theIndex);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Axiom && mType == ((Axiom) theObj).mType && mArguments.equals(((Axiom) theObj).mArguments);
	}

	@Override
	public int hashCode() {
		return 31 * mType.hashCode() + mArguments.hashCode();
	}

	/**
	 * SUB_OF on namedClass a and classVariable x prints SUB_OF(<a> ?x).
	 */
	@Override
	public String toString() {
		return mType + "(" + Joiner.on(' ').join(mArguments) + ")";
	}
}
