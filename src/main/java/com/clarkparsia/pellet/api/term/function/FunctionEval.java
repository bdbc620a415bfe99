/*
 * Represents a function applied to an ordered argument list; it can serve as an argument of
 * further calls or of filter and bind atoms.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * <p>A call of a function on argument expressions.</p>
 */
public final class FunctionEval implements Expression {

	private final Function mFunction;

	private final List<Expression> mArgs;

	public FunctionEval(final Function theFunction, final List<Expression> theArgs) {
		mFunction = theFunction;
		// Copies the arguments into an immutable list, so later changes to the caller's list do
		// not show here; Guava rejects null elements.
		mArgs = ImmutableList.copyOf(theArgs);
	}

	public Function getFunction() {
		return mFunction;
	}

	public List<Expression> getArgs() {
		return mArgs;
	}

	/**
	 * The visitor has no FunctionEval overload, so this goes straight to defaultVisit.
	 */
	@Override
	public void accept(final BaseTermVisitorVoid theVisitor) {
		theVisitor.defaultVisit(this);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof FunctionEval && mFunction.equals(((FunctionEval) theObj).mFunction) && mArgs.equals(((FunctionEval) theObj).mArgs);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mFunction, mArgs);
	}

	/**
	 * EQUAL on ?x and ?y prints =(?x, ?y).
	 */
	@Override
	public String toString() {
		return mFunction + "(" + Joiner.on(", ").join(mArgs) + ")";
	}
}
