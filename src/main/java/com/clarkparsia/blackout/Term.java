package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.Expression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>A first-order term: a {@link Variable}, a constant or {@link Literal} (a term of arity 0), or
 * a {@link FunctionalTerm}, which stands both for atoms (predicate applied to arguments) and for
 * Skolem function terms. Terms are immutable; two terms are equal when their type, name and
 * arguments are equal.</p>
 */
public abstract class Term implements Comparable<Term> {

	protected final TermType mType;

	protected final String mName;

	protected Term(final TermType theType, final String theName) {
		mType = theType;
		mName = theName;
	}

	public TermType getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The arguments of the term, empty for variables and constants.
	 */
	public abstract ImmutableList<Term> getArguments();

	public int getArity() {
		return getArguments().size();
	}

	public Term getArgument(final int theIndex) {
		return getArguments().get(theIndex);
	}

	/**
	 * The nesting depth of function terms: 0 for variables and constants, 1 + the deepest argument
	 * for a Skolem function term; an atom is as deep as its deepest argument.
	 */
	public int getDepth() {
		int aMax = 0;
		for (Term aArg : getArguments()) {
			aMax = Math.max(aMax, aArg.getType() == TermType.FUNCTION ? aArg.getDepth() + 1 : aArg.getDepth());
		}
		return aMax;
	}

	/**
	 * The variables of the term, in the order they first occur.
	 */
	public Set<Variable> getVariables() {
		final LinkedHashSet<Variable> aVars = Sets.newLinkedHashSet();
		collectVariables(aVars);
		return aVars;
	}

	void collectVariables(final Set<Variable> theVars) {
		for (Term aArg : getArguments()) {
			aArg.collectVariables(theVars);
		}
	}

	/**
	 * Whether the term or one of its arguments is a function term.
	 */
	public boolean isFunctionFree() {
		if (mType == TermType.FUNCTION) {
			return false;
		}
		for (Term aArg : getArguments()) {
			if (!aArg.isFunctionFree()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The OWL object this term was made from, or null when it was not made from one.
	 */
	public Expression getOrtizObject() {
		return null;
	}

	/**
	 * Applies the substitution to this term.
	 */
	public abstract Term apply(Substitution theSubstitution);

	@Override
	public int compareTo(final Term theOther) {
		int aCmp = mType.compareTo(theOther.mType);
		if (aCmp == 0) {
			aCmp = String.valueOf(mName).compareTo(String.valueOf(theOther.mName));
		}
		if (aCmp == 0) {
			final List<Term> aArgs = getArguments(), aOtherArgs = theOther.getArguments();
			aCmp = aArgs.size() - aOtherArgs.size();
			for (int i = 0; aCmp == 0 && i < aArgs.size(); i++) {
				aCmp = aArgs.get(i).compareTo(aOtherArgs.get(i));
			}
		}
		return aCmp;
	}
}
