package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.Term;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.stardog.stark.IRI;
import com.stardog.stark.Value;
import com.stardog.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyPathRewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyPathRewriter.class);

	/**
	 * Predicates whose IRI string ends in VIEW are treated as having no edges. Simplification
	 * removes them from alternatives and empties any sequence that needs them.
	 */
	private static final Predicate<String> EMPTY_PREDICATE = (thePred) -> thePred.endsWith("VIEW");

	/**
	 * Rules keyed by head name. Only heads of arity above one are kept, so unary rules never reach
	 * the rewriter.
	 */
	private final Multimap<String, Clause> mClauses = HashMultimap.create();

	/**
	 * Heads with at least one rule that ClauseUtilities does not report as unfoldable. canRewrite
	 * answers from this set alone.
	 */
	private final Set<String> mRecursivePredicates = Sets.newHashSet();

	/**
	 * Per-call cache of finished translations, consulted before recursing into another predicate.
	 */
	private final Map<String, PropertyPath> mComputedPaths = Maps.newHashMap();

	/**
	 * Predicates whose translation has started during the current call. A second visit returns the
	 * bare predicate, which stops mutual recursion between rule-defined predicates.
	 */
	private final Set<String> mSeenPredicates = Sets.newHashSet();

	/**
	 * Predicates currently being translated, with the innermost on top. Occurrences of the top
	 * predicate stay bare inside its own rules.
	 */
	private final Deque<String> mPredicateStack = Queues.newArrayDeque();

	private final Predicate<String> mEmptyPredicate;

	PropertyPathRewriter(Iterable<Clause> theClauses) {
		mEmptyPredicate = EMPTY_PREDICATE;

		for (Clause aClause : theClauses) {
			Term head = aClause.getHead();
			if (head.getArity() > 1) {
				mClauses.put(head.getName(), aClause);

				if (!ClauseUtilities.isUnfoldable(aClause)) {
					mRecursivePredicates.add(head.getName());
				}
			}
		}
	}

	public boolean canRewrite(String thePredicate) {
		return mRecursivePredicates.contains(thePredicate);
	}

	public Collection<Clause> getClauses(String thePredicate) {
		return mClauses.get(thePredicate);
	}

	/**
	 * Each call starts from empty caches, so no translation from an earlier call is reused. The
	 * fields hold the state of one call at a time.
	 */
	public PropertyPath rewrite(Value thePredicate) {
		Preconditions.checkArgument(thePredicate instanceof IRI);
		mComputedPaths.clear();
		mSeenPredicates.clear();
		mPredicateStack.clear();
		String aPredicate = thePredicate.toString();
		return rewrite(aPredicate).simplify(mEmptyPredicate, Queues.newArrayDeque());
	}

	private PropertyPath rewrite(String thePredicate) {
		if (!mSeenPredicates.add(thePredicate)) {
			return new PredicatePath(Values.iri(thePredicate));
		}

		mPredicateStack.push(thePredicate);
		Collection<Clause> aPredClauses = mClauses.get(thePredicate);
		LOGGER.debug("Rewriting predicate: {}", thePredicate);
		LOGGER.debug("Clauses: {}", ClauseFormatUtil.formatClauses(aPredClauses));
		PropertyPath aPath = processClauses(thePredicate, aPredClauses);
		LOGGER.debug("Property path: {}", aPath);
		// Nested rewrite calls push and pop in matched pairs, so the popped entry is the same
		// string instance that was pushed, and the assert compares by reference.
		String aPopped = mPredicateStack.pop();
		assert thePredicate == aPopped;
		mComputedPaths.put(thePredicate, aPath);
		return aPath;
	}

	private String currentPredicate() {
		return mPredicateStack.peek();
	}

	private PropertyPath processClauses(String thePredicate, Iterable<Clause> theClauses) {

		List<PropertyPath> aCorePaths = Lists.newArrayList();
		List<PropertyPath> aPrefixPaths = Lists.newArrayList();
		List<PropertyPath> aSuffixPaths = Lists.newArrayList();
		boolean aTransitive = false;
		boolean aReflexive = false;
		boolean aSymmetric = false;

		// The predicate's own asserted edges always form one alternative of the core. It stays a
		// bare predicate because it is the current predicate on the stack.
		aCorePaths.add(createPredicatePath(thePredicate));

		for (Clause aClause : theClauses) {
			// Only binary rule heads are accepted. Any other arity aborts the whole rewrite with
			// IllegalArgumentException.
			Preconditions.checkArgument(aClause.getHead().getArity() == 2, "Unsupported rule head atom: %s", aClause);
			//TODO: make sure that the variables in head match the ones in the body
			if (RecursiveReasoningUtils.isTransitive(aClause)) {
				aTransitive = true;
				continue;
			}
			else if (RecursiveReasoningUtils.isSymmetric(aClause)) {
				aSymmetric = true;
				continue;
			}
			else if (RecursiveReasoningUtils.isReflexive(aClause)) {
				aReflexive = true;
				continue;
			}
			String aClausePredicate = aClause.getHead().getName();
			Preconditions.checkArgument(thePredicate.equals(aClausePredicate), "Multiple predicates: %s != %s", thePredicate, aClausePredicate);
			List<PropertyPath> aPredicatePath = computePredicatePath(aClause);
			int aPathLength = aPredicatePath.size();
			// A body that starts with the predicate, e.g. p(x,y) :- p(x,z), q(z,y), means p may be
			// followed by any number of q steps, so the remainder becomes a suffix. A body that
			// ends with it becomes a prefix. A body of p alone leaves an empty remainder, which
			// the NaryPath precondition rejects.
			if (isPredicatePath(aPredicatePath.get(0), thePredicate)) {
				aSuffixPaths.add(createSequencePath(aPredicatePath.subList(1, aPathLength)));
			}
			else if (isPredicatePath(aPredicatePath.get(aPathLength - 1), thePredicate)) {
				aPrefixPaths.add(createSequencePath(aPredicatePath.subList(0, aPathLength - 1)));
			}
			else {
				// An occurrence of the predicate anywhere else in the chain is rejected. The check
				// matches only bare PredicatePath elements.
				Preconditions.checkArgument(!containsPredicatePath(aPredicatePath, thePredicate),
											"Unsupported cycle in the rules: %s", aClause);
				aCorePaths.add(createSequencePath(aPredicatePath));
			}
		}

		return createPropertyPath(aCorePaths, aPrefixPaths, aSuffixPaths, aTransitive, aReflexive, aSymmetric);
	}

	private boolean isPredicatePath(PropertyPath thePath, String thePredicate) {
		return thePath instanceof PredicatePath && ((PredicatePath) thePath).getPredicate().toString().equals(thePredicate);
	}

	private boolean containsPredicatePath(Iterable<PropertyPath> thePath, String thePredicate) {
		for (PropertyPath aPath : thePath) {
			if (isPredicatePath(aPath, thePredicate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders the body atoms into a chain starting at the head's first argument. Each step swaps a
	 * remaining atom that touches the current variable into position i, then moves to that atom's
	 * other argument. Example: head p(x,y) with body r(y,z), q(x,z) gives q then ^r. q matches x
	 * forward, then z matches r's second argument, so r is inverted and the walk ends at y.
	 */
	private List<PropertyPath> computePredicatePath(Clause theClause) {
		Term aHead = theClause.getHead();
		List<Term> aBody = Lists.newArrayList(theClause.getBody());
		PropertyPath[] aPredicates = new PropertyPath[aBody.size()];
		Term aVar = aHead.getArgument(0);
		for (int i = 0; i < aPredicates.length; ++i) {
			// A forward match, where the atom's first argument is the variable, is preferred. An
			// inverse match is used only when no forward match exists.
			int aNextPredIndex = findTermWithVar(aBody, aVar, i);
			Preconditions.checkArgument(aNextPredIndex != -1, "Unsupported rule: %s", theClause instanceof ObjectClause ? ((ObjectClause) theClause).original() : theClause);
			boolean aInverse = aNextPredIndex < 0;
			if (aInverse) {
				// Decodes the inverse encoding -i-2 back to i, e.g. -3 gives 1.
				aNextPredIndex = -aNextPredIndex - 2;
			}
			Collections.swap(aBody, i, aNextPredIndex);
			Term aTerm = aBody.get(i);
			PropertyPath aPath = createPredicatePath(aTerm.getName());
			if (aInverse) {
				aPath = new InversePath(aPath);
			}
			aPredicates[i] = aPath;
			aVar = aTerm.getArgument(aInverse ? 0 : 1);
		}
		return Arrays.asList(aPredicates);
	}

	/**
	 * Returns the first index from theStartIndex whose atom has theVar as its first argument.
	 * Failing that, it returns the last atom having theVar as its second argument, encoded as
	 * -i-2, so index 0 becomes -2 and stays distinct from -1, meaning no match. Every atom scanned
	 * must be binary.
	 */
	private int findTermWithVar(List<Term> theTerms, Term theVar, int theStartIndex) {
		int aIndex = -1;
		for (int i = theStartIndex; i < theTerms.size(); ++i) {
			Term aTerm =  theTerms.get(i);
			Preconditions.checkArgument(aTerm.getArity() == 2, "Unsupported rule body atom: %s", aTerm);
			if (aTerm.getArgument(0).equals(theVar)) {
				return i;
			}
			else if (aTerm.getArgument(1).equals(theVar)) {
				aIndex = -i - 2;
			}
		}
		return aIndex;
	}

	/**
	 * Returns the cached translation if there is one. A rule-defined predicate other than the
	 * current one is translated recursively and inlined, while the current predicate and
	 * predicates without rules stay bare.
	 */
	private PropertyPath createPredicatePath(String thePredicate) {
		PropertyPath aPath = mComputedPaths.get(thePredicate);
		if (aPath == null) {
			if (mClauses.containsKey(thePredicate) && !thePredicate.equals(currentPredicate())) {
			    aPath = rewrite(thePredicate);
			}
			else {
				aPath = new PredicatePath(Values.iri(thePredicate));
			}
		}
		return aPath;
	}

	/**
	 * A single element is returned unwrapped, so a one-step sequence adds no node. An empty list
	 * fails the NaryPath precondition.
	 */
	private PropertyPath createSequencePath(List<PropertyPath> thePaths) {
		return thePaths.size() == 1 ? thePaths.get(0) : new SequencePath(thePaths);
	}

	/**
	 * A single choice is returned unwrapped, so no one-member alternative node is built.
	 */
	private PropertyPath createAlternativePath(List<PropertyPath> thePaths) {
		return thePaths.size() == 1 ? thePaths.get(0) : new AlternativePath(thePaths);
	}

	private PropertyPath createPropertyPath(List<PropertyPath> theCorePaths,
			List<PropertyPath> thePrefixPaths,
			List<PropertyPath> theSuffixPaths,
			boolean theTransitive,
			boolean theReflexive,
			boolean theSymmetric) {
		List<PropertyPath> aPaths = Lists.newArrayList();
		if (!thePrefixPaths.isEmpty()) {
			aPaths.add(new ZeroOrMorePath(createAlternativePath(thePrefixPaths)));
		}
		PropertyPath aCorePath = createAlternativePath(theCorePaths);
		// Symmetry is applied before closure, so a symmetric transitive predicate may walk edges
		// in either direction at every step.
		if (theSymmetric) {
			aCorePath = new AlternativePath(Lists.<PropertyPath>newArrayList(aCorePath, new InversePath(aCorePath)));
		}
		// Transitive plus reflexive allows zero steps (*), transitive alone needs at least one
		// (+), and reflexive alone allows zero or one (?).
		if (theTransitive) {
			if (theReflexive) {
				aCorePath = new ZeroOrMorePath(aCorePath);
			}
			else {
				aCorePath = new OneOrMorePath(aCorePath);
			}
		}
		else if (theReflexive) {
			aCorePath = new ZeroOrOnePath(aCorePath);
		}
		aPaths.add(aCorePath);
		if (!theSuffixPaths.isEmpty()) {
			aPaths.add(new ZeroOrMorePath(createAlternativePath(theSuffixPaths)));
		}
		return createSequencePath(aPaths);
	}

	/**
	 * Base of the path tree. simplify returns null when the path can match nothing, the same
	 * instance when nothing changed, and otherwise a rebuilt node. Callers detect change by
	 * reference.
	 */
	static abstract class PropertyPath {

		// The parents parameter keeps a reverse order of the path. The top of the stack is the latest path.
		protected abstract PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents);
	}

	static class PredicatePath extends PropertyPath {
		private final IRI mPredicate;

		private PredicatePath(IRI thePredicate) {
			mPredicate = thePredicate;
		}

		IRI getPredicate() {
			return mPredicate;
		}

		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
			// Emptiness is decided solely by the supplied predicate; rewrite passes the VIEW
			// suffix test.
			return theEmptyPredicate.apply(mPredicate.toString()) ? null : this;
		}

		@Override
		public String toString() {
			// Prints only the local name, so predicates from different namespaces that share a
			// local name print alike.
			return mPredicate.localName();
		}
	}

	static abstract class UnaryPath extends PropertyPath {
		private final PropertyPath mPath;

		private UnaryPath(PropertyPath thePath) {
			mPath = thePath;
		}

		PropertyPath getPath() {
			return mPath;
		}

		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
			// This node stays on the parents stack while its child simplifies, so a nested
			// repetition can see it as an ancestor.
			theParents.push(this);
			PropertyPath aPath = mPath.simplify(theEmptyPredicate, theParents);
			theParents.pop();
			// An empty child empties this node. An unchanged child keeps this very node, which
			// lets the parent detect that nothing changed.
			return aPath == null ? null : aPath == mPath ? this : create(aPath);
		}

		protected abstract PropertyPath create(PropertyPath thePath);

		public String toString() {
			// Parenthesizes any child that is not a bare predicate, so the operator applies to the
			// whole child.
			return mPath instanceof PredicatePath ? mPath.toString() : ("(" + mPath + ")");
		}
	}

	static class InversePath extends UnaryPath {
		private InversePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new InversePath(thePath);
		}

		public String toString() {
			return "^" + super.toString();
		}
	}

	static abstract class RecursivePath extends UnaryPath {

		/**
		 * Minimum number of repetitions: 0 for * and 1 for +.
		 */
		protected final int mMinRecursion;

		private RecursivePath(PropertyPath thePath, int theMinRecursion) {
			super(thePath);
			mMinRecursion = theMinRecursion;
		}

		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
			// Ancestors are scanned from the innermost outward, passing over inverse and
			// alternative nodes and stopping at any other kind. If the first node reached is a
			// repetition whose minimum is not larger than this one's, this node's own repetition
			// is dropped, e.g. (p+)* becomes p*.
			PropertyPath aPath = super.simplify(theEmptyPredicate, theParents);
			// Only the nearest repetition ancestor counts. When this node is dropped, its
			// simplified child is returned instead, and the parent rebuilds itself around that
			// child because the reference changed.
			if (aPath != null && aPath instanceof RecursivePath) {
				for (Iterator<PropertyPath> aParents = theParents.iterator(); aParents.hasNext();) {
					PropertyPath aParent = aParents.next();
					if (aParent instanceof RecursivePath) {
						if (((RecursivePath) aParent).mMinRecursion <= mMinRecursion) {
							aPath = ((RecursivePath) aPath).getPath();
						}
						break;
					}
					else if (!(aParent instanceof InversePath) && !(aParent instanceof AlternativePath)) {
						break;
					}
				}
			}
			return aPath;
		}
	}

	static class ZeroOrMorePath extends RecursivePath {
		private ZeroOrMorePath(PropertyPath thePath) {
			super(thePath, 0);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new ZeroOrMorePath(thePath);
		}

		public String toString() {
			return super.toString() + "*";
		}
	}

	static class OneOrMorePath extends RecursivePath {
		private OneOrMorePath(PropertyPath thePath) {
			super(thePath, 1);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new OneOrMorePath(thePath);
		}

		public String toString() {
			return super.toString() + "+";
		}
	}

	/**
	 * Extends UnaryPath and not RecursivePath, so it is never collapsed and it halts the ancestor
	 * scan of a repetition nested inside it.
	 */
	static class ZeroOrOnePath extends UnaryPath {
		private ZeroOrOnePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new ZeroOrOnePath(thePath);
		}

		public String toString() {
			return super.toString() + "?";
		}
	}

	static abstract class NaryPath extends PropertyPath {
		private final List<PropertyPath> mPaths;

		private NaryPath(List<PropertyPath> thePaths) {
			// The child list must be non-empty and is kept as given.
			Preconditions.checkArgument(!thePaths.isEmpty());
			mPaths = thePaths;
		}

		List<PropertyPath> getPaths() {
			return mPaths;
		}

		/**
		 * Alternatives pass true, and an empty child is simply dropped. In a sequence an empty
		 * child empties the whole sequence, unless it is a ZeroOrMorePath, which can match zero
		 * steps and is dropped instead. Example: with v ending in VIEW, p|v becomes p, p/v becomes
		 * null and p/v* becomes p.
		 */
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents, boolean isDisjunctive) {
			boolean aSimplified = false;
			theParents.push(this);
			List<PropertyPath> aSimplifiedPaths = Lists.newArrayListWithCapacity(mPaths.size());
			for (PropertyPath aPath : mPaths) {
				PropertyPath aNormalizedPath = aPath.simplify(theEmptyPredicate, theParents);
				aSimplified |= aNormalizedPath != aPath;
				if (aNormalizedPath != null) {
					aSimplifiedPaths.add(aNormalizedPath);
				}
				else if (!isDisjunctive && !(aPath instanceof ZeroOrMorePath)) {   // Make sure that if one of the paths is null, the whole expression is not satisfiable.
					aSimplifiedPaths.clear();
					break;
				}
			}
			theParents.pop();
			return !aSimplified ? this : aSimplifiedPaths.isEmpty() ? null : aSimplifiedPaths.size() == 1 ? aSimplifiedPaths.get(0) : create(aSimplifiedPaths);
		}

		protected abstract PropertyPath create(List<PropertyPath> thePaths);

		/**
		 * Joins the children's own strings without adding parentheses.
		 */
		public String toString(char theSeparator) {
			return Joiner.on(theSeparator).join(mPaths);
		}
	}

	static class AlternativePath extends NaryPath {
		public AlternativePath(List<PropertyPath> thePaths) {
			super(thePaths);
		}

		@Override
		protected PropertyPath create(List<PropertyPath> thePaths) {
			return new AlternativePath(thePaths);
		}

		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
			return simplify(theEmptyPredicate, theParents, true);
		}

		public String toString() {
			return toString('|');
		}
	}

	static class SequencePath extends NaryPath {
		public SequencePath(List<PropertyPath> thePaths) {
			super(thePaths);
		}

		@Override
		protected PropertyPath create(List<PropertyPath> thePaths) {
			return new SequencePath(thePaths);
		}

		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate, Deque<PropertyPath> theParents) {
			return simplify(theEmptyPredicate, theParents, false);
		}

		public String toString() {
			return toString('/');
		}
	}
}
