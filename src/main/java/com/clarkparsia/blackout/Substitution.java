package com.clarkparsia.blackout;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>A mapping from variables to terms, applied to terms and clauses.</p>
 */
public final class Substitution {

	private final Map<Variable, Term> mMap = Maps.newLinkedHashMap();

	public Substitution() {
	}

	public Substitution(final Substitution theOther) {
		mMap.putAll(theOther.mMap);
	}

	public Term get(final Variable theVariable) {
		return mMap.get(theVariable);
	}

	/**
	 * Binds the variable and applies the binding to the terms already in the substitution, so the
	 * substitution stays idempotent.
	 */
	public Substitution put(final Variable theVariable, final Term theTerm) {
		final Substitution aSingle = new Substitution();
		aSingle.mMap.put(theVariable, theTerm);
		for (Map.Entry<Variable, Term> aEntry : mMap.entrySet()) {
			aEntry.setValue(aEntry.getValue().apply(aSingle));
		}
		mMap.put(theVariable, theTerm);
		return this;
	}

	public Term[] apply(final Iterable<Term> theTerms) {
		final List<Term> aResult = Lists.newArrayList();
		for (Term aTerm : theTerms) {
			aResult.add(aTerm.apply(this));
		}
		return aResult.toArray(new Term[aResult.size()]);
	}

	public Clause apply(final Clause theClause) {
		return ClauseBuilder.newClause().original(theClause).head(theClause.getHead().apply(this))
		                    .body(apply(Arrays.asList(theClause.getBody()))).buildClause();
	}

	/**
	 * Unifies the two terms, extending this substitution. Returns false, leaving the substitution
	 * partly extended, when they do not unify.
	 */
	public boolean unify(final Term theFirst, final Term theSecond) {
		final Term a = theFirst.apply(this), b = theSecond.apply(this);
		if (a.equals(b)) {
			return true;
		}
		if (a instanceof Variable) {
			if (b.getVariables().contains(a)) {
				return false;
			}
			put((Variable) a, b);
			return true;
		}
		if (b instanceof Variable) {
			return unify(b, a);
		}
		if (a.getType() != b.getType() || !a.getName().equals(b.getName()) || a.getArity() != b.getArity()
		    || a.getClass() != b.getClass()) {
			return false;
		}
		for (int i = 0; i < a.getArity(); i++) {
			if (!unify(a.getArgument(i), b.getArgument(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extends this substitution so that the pattern becomes the target, binding only variables of
	 * the pattern. Returns false when there is no such match.
	 */
	public boolean match(final Term thePattern, final Term theTarget) {
		if (thePattern instanceof Variable) {
			final Term aBound = mMap.get(thePattern);
			if (aBound == null) {
				mMap.put((Variable) thePattern, theTarget);
				return true;
			}
			return aBound.equals(theTarget);
		}
		if (thePattern.getType() != theTarget.getType() || !thePattern.getName().equals(theTarget.getName())
		    || thePattern.getArity() != theTarget.getArity() || thePattern.getClass() != theTarget.getClass()) {
			return false;
		}
		if (thePattern.getArity() == 0) {
			return thePattern.equals(theTarget);
		}
		for (int i = 0; i < thePattern.getArity(); i++) {
			if (!match(thePattern.getArgument(i), theTarget.getArgument(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
