package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.Expression;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

/**
 * <p>A term with a name applied to arguments: an atom (class, property, query head ...), a Skolem
 * function term, or, with no arguments, a constant. Terms of the same name and type share one
 * predicate id.</p>
 */
public class FunctionalTerm extends Term {

	private final ImmutableList<Term> mArguments;

	private final long mPredicateID;

	private final Expression mOrtizObject;

	private final int mHashCode;

	FunctionalTerm(final TermType theType, final String theName, final Iterable<? extends Term> theArgs) {
		this(theType, theName, theArgs, null);
	}

	FunctionalTerm(final TermType theType, final String theName, final Iterable<? extends Term> theArgs, final Expression theObject) {
		super(theType, theName);
		mArguments = ImmutableList.copyOf(theArgs);
		mPredicateID = TermFactory.predicateID(theType, theName);
		mOrtizObject = theObject;
		mHashCode = Objects.hashCode(theType, theName, mArguments);
	}

	/**
	 * The id shared by all terms of this name and type.
	 */
	public long getPredicateID() {
		return mPredicateID;
	}

	@Override
	public ImmutableList<Term> getArguments() {
		return mArguments;
	}

	@Override
	public Expression getOrtizObject() {
		return mOrtizObject;
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		if (mArguments.isEmpty()) {
			return this;
		}
		final ImmutableList.Builder<Term> aArgs = ImmutableList.builder();
		for (Term aArg : mArguments) {
			aArgs.add(aArg.apply(theSubstitution));
		}
		return copyWith(aArgs.build());
	}

	/**
	 * A term of the same kind, name and type over other arguments.
	 */
	FunctionalTerm copyWith(final ImmutableList<Term> theArgs) {
		return new FunctionalTerm(mType, mName, theArgs, mOrtizObject);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof FunctionalTerm)) {
			return false;
		}
		final FunctionalTerm aOther = (FunctionalTerm) theObj;
		return mHashCode == aOther.mHashCode && mType == aOther.mType && mName.equals(aOther.mName)
		       && mArguments.equals(aOther.mArguments);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public String toString() {
		return mArguments.isEmpty() ? mName : mName + "(" + Joiner.on(", ").join(mArguments) + ")";
	}
}
