package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * <p>Operations on clauses: tautology and subsumption tests, renaming, argument replacement and
 * ordering.</p>
 */
public final class ClauseUtilities {

	private static int mRenameCounter = 0;

	private ClauseUtilities() {
	}

	/**
	 * Whether the head of the clause is one of its body atoms.
	 */
	public static boolean isTautology(final Clause theClause) {
		for (Term aAtom : theClause.getBody()) {
			if (aAtom.equals(theClause.getHead())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether one of the clauses subsumes the given one.
	 */
	public static boolean isSubsumed(final Clause theClause, final Iterable<Clause> theClauses) {
		for (Clause aOther : theClauses) {
			if (aOther != theClause && !aOther.equals(theClause) && subsumes(aOther, theClause)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the first clause subsumes the second: a substitution maps its head to the head of the
	 * second and each of its body atoms to a body atom of the second.
	 */
	public static boolean subsumes(final Clause theFirst, final Clause theSecond) {
		final Term[] aBody = theFirst.getBody(), aTarget = theSecond.getBody();
		if (aBody.length > aTarget.length) {
			return false;
		}
		final Substitution aSubst = new Substitution();
		return aSubst.match(theFirst.getHead(), theSecond.getHead()) && matchBody(aBody, 0, aTarget, aSubst);
	}

	private static boolean matchBody(final Term[] theBody, final int theIndex, final Term[] theTarget, final Substitution theSubst) {
		if (theIndex == theBody.length) {
			return true;
		}
		for (Term aCandidate : theTarget) {
			final Substitution aExtended = new Substitution(theSubst);
			if (aExtended.match(theBody[theIndex], aCandidate) && matchBody(theBody, theIndex + 1, theTarget, aExtended)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of the clause whose variables do not occur in the other clause.
	 */
	static Clause renameApart(final Clause theClause, final Clause theOther) {
		final List<Variable> aOtherVars = theOther.getVariables();
		boolean aShared = false;
		for (Variable aVar : theClause.getVariables()) {
			aShared |= aOtherVars.contains(aVar);
		}
		if (!aShared) {
			return theClause;
		}
		final Substitution aRenaming = new Substitution();
		synchronized (ClauseUtilities.class) {
			for (Variable aVar : theClause.getVariables()) {
				aRenaming.put(aVar, TermFactory.variable("_R" + (mRenameCounter++)));
			}
		}
		return aRenaming.apply(theClause);
	}

	/**
	 * The clause with every occurrence of the term replaced by the replacement.
	 */
	public static Clause replaceArgument(final Clause theClause, final Term theTerm, final Term theReplacement) {
		final List<Term> aBody = Lists.newArrayList();
		for (Term aAtom : theClause.getBody()) {
			aBody.add(replace(aAtom, theTerm, theReplacement));
		}
		return ClauseBuilder.newClause().original(theClause).head(replace(theClause.getHead(), theTerm, theReplacement))
		                    .body(aBody).buildClause();
	}

	private static Term replace(final Term theAtom, final Term theTerm, final Term theReplacement) {
		if (theAtom.equals(theTerm)) {
			return theReplacement;
		}
		if (theAtom.getArity() == 0 || !(theAtom instanceof FunctionalTerm)) {
			return theAtom;
		}
		final List<Term> aArgs = Lists.newArrayList();
		for (Term aArg : theAtom.getArguments()) {
			aArgs.add(replace(aArg, theTerm, theReplacement));
		}
		return ((FunctionalTerm) theAtom).copyWith(ImmutableList.copyOf(aArgs));
	}

	/**
	 * Orders clauses by head, then body size, then body atoms.
	 */
	public static Ordering<Clause> orderCompound() {
		return Ordering.from(new Comparator<Clause>() {
			@Override
			public int compare(final Clause theFirst, final Clause theSecond) {
				int aCmp = theFirst.getHead().compareTo(theSecond.getHead());
				if (aCmp == 0) {
					aCmp = theFirst.getBody().length - theSecond.getBody().length;
				}
				if (aCmp == 0) {
					aCmp = Ordering.<Term>natural().lexicographical().compare(Arrays.asList(theFirst.getBody()),
					                                                          Arrays.asList(theSecond.getBody()));
				}
				return aCmp;
			}
		});
	}
}
