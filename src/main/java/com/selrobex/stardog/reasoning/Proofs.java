package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Pair;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.stardog.stark.Axiom;
import com.stardog.stark.IRI;

import java.util.Iterator;
import java.util.List;

import static com.google.common.collect.Lists.newArrayList;

/**
 * <p>Static utility methods for dealing with proof graphs
 * </p>
 *
 */
public final class Proofs {

	/**
	 * Constructor
	 */
	private Proofs() {
		throw new AssertionError();
	}
	
	/**
	 * Builds a one-level proof: each expression becomes an ASSERTED leaf with no children, and all
	 * leaves hang under theExpression with theStatus.
	 */
	public static Proof forExpressions(final Axiom theExpression, final ProofType theStatus, final Iterable<Axiom> theExpressions) {
		List<Proof> aNodes = newArrayList();
		List<Proof> noChildren = ImmutableList.of();
		for (Axiom aExpr : theExpressions) {
			aNodes.add(newProof(aExpr, ProofType.ASSERTED, noChildren));
		}
		return newProof(theExpression, theStatus, aNodes);
	}
	
	public static Proof newProof(final Axiom theExpression, final ProofType theStatus) {
		return newProof(theExpression, theStatus, ImmutableList.of());
	}
	
	public static Proof newProof(final Axiom theExpression, final ProofType theStatus, final Iterable<Proof> theChildren) {
		return new ImmutableProof(theExpression, theStatus, theChildren, ImmutableSet.of(), null);
	}
	
	public static Proof newProof(final Axiom theExpression, final ProofType theStatus, final Iterable<Proof> theChildren, final Iterable<IRI> theNamedGraphs, final Proof theAlternate) {
		return new ImmutableProof(theExpression, theStatus, theChildren, theNamedGraphs, theAlternate);
	}
	
	/**
	 * Each proof is tried only against the most recently started group, so equal axioms separated
	 * by a different one stay in separate entries. Group order follows input order, and empty
	 * input gives an empty list.
	 */
	public static List<MutableProof> merge(final Iterable<? extends Proof> theProofs) {
		List<MutableProof> aList = newArrayList();
		MutableProof aMutableProof = null;
		for (Proof aProof : theProofs) {
			MutableProof aNewProof = mutable(aProof);
			// merge returns false only when the axioms differ; this proof then starts a new group
			// and becomes the target for the proofs that follow.
			if (aMutableProof == null || !merge(aMutableProof, aNewProof)) {
				aMutableProof = aNewProof;
				aList.add(aMutableProof);
			}
		}
		return aList;
	}
	
	/**
	 * An already mutable proof is returned as the same instance, so a later merge changes the
	 * caller's proof in place.
	 */
	public static MutableProof mutable(final Proof theProof) {
		if (theProof instanceof MutableProof) {
			return (MutableProof) theProof;
		}
		return copy(theProof);
	}
	
	/**
	 * Deep conversion: alternates and children pass through mutable recursively, so mutable
	 * children are shared rather than copied.
	 */
	public static MutableProof copy(final Proof theProof) {
		MutableProof aMutable = new MutableProof(theProof.getExpression(), theProof.getType());
		if (theProof.hasAlternate()) {
			aMutable.setAlternate(mutable(theProof.getAlternate()));
		}
		for (IRI aNamedGraph : theProof.getNamedGraphs()) {
			aMutable.addNamedGraph(aNamedGraph);
		}
		for (Proof aChild : theProof.getChildren()) {
			aMutable.addChild(mutable(aChild));
		}
		return aMutable;
	}
	
	/**
	 * Merge the proof theProof into theResult if possible
	 * 
	 * @param theResult the proof to perform the merge into
	 * @param theProof the proof to merge into <code>theResult</code> 
	 * @return true if <code>theProof</code> was merged into <code>theResult</code> or added through alternates
	 */
	private static boolean merge(final MutableProof theResult, final MutableProof theProof) {
		// Equal axioms are the only condition. Once they hold, the result is always true, either
		// by merging children or by appending theProof as a new alternate.
		if (Objects.equal(theResult.getAxiom(), theProof.getAxiom())) {
			MutableProof theMergeTarget = theResult;
			
			// Tries each alternate in chain order; the first one whose children all match absorbs
			// theProof's children.
			while (! mergeProofs(theMergeTarget.getMutableChildren(), theProof.getMutableChildren())) {
				// if we still have alternates, try to merge with those first
				if (! theMergeTarget.hasAlternate()) {
					// if we've tried all of the alternates, it's time to
					// add this proof to the end of the alternates chain 
					setAlternate(theMergeTarget, theProof);
					break;
				}
				else {
					theMergeTarget = (MutableProof)theMergeTarget.getAlternate();
				}
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Appends at the tail of the chain, so existing alternates keep their order.
	 */
	private static void setAlternate(final MutableProof theProof, final Proof theAlternate) {
		MutableProof aProof = theProof;
		
		while (aProof.getAlternate() != null) {
			aProof = (MutableProof) aProof.getAlternate();
		}
		
		aProof.setAlternate(mutable(theAlternate));
	}
	
	/**
	 * Succeeds only if every actual child matches a distinct expected child by axiom. Unmatched
	 * expected children are not added. Both empty gives true; only actual empty, or actual
	 * non-empty with expected empty, gives false.
	 */
	private static boolean mergeProofs(final Iterable<MutableProof> aActual, final Iterable<MutableProof> aExpected) {
		List<MutableProof> aExpectedChildren = newArrayList(aExpected);

		List<Pair<MutableProof, MutableProof>> aMergePairs = newArrayList();

		if (Iterables.isEmpty(aActual) && !aExpectedChildren.isEmpty()) {
			return false;
		}
		
		// try to find the children of the actual proof which match the expected proof
		// and if so, merge those proof nodes
		for (MutableProof aActualChild : aActual) {
			com.clarkparsia.pellet.api.term.axiom.Axiom aActualAxiom = aActualChild.getAxiom();
			boolean aMerged = false;
			
			Iterator<MutableProof> i = aExpectedChildren.iterator();
			while (i.hasNext()) {
				MutableProof aExpectedChild = i.next();
				
				if (Objects.equal(aActualAxiom, aExpectedChild.getAxiom())) {
					// store the merge pairs separately as we don't want to modify the parent proof before the merge operations are complete
					// otherwise we get odd invalid states when we have loops and/or cycles involved with the proof subgraph we are merging
					aMergePairs.add(Pair.create(aActualChild, aExpectedChild));
					i.remove();
					aMerged = true;
					break;
				}
			}
			
			// if we failed to find a match for the actual child among the expected children,
			// we can't merge and should instead create an alternate path for the proof
			if (! aMerged) {
				return false;
			}
			
		}
		
		for (Pair<MutableProof, MutableProof> aMergePair : aMergePairs) {
			// The result is ignored because each pair was matched on equal axioms, so this merge
			// always returns true.
			merge(aMergePair.first, aMergePair.second);
		}
		
		return true;
	}

	/**
	 * Children multiply and alternates add: children with 2 and 3 distinct proofs give 6, and an
	 * alternate counting 4 makes 10.
	 */
	public static int countDistinctProofs(final Proof theProof) {
		int aCount = 1;
		for (Proof aChild : theProof.getChildren()) {
			aCount *= countDistinctProofs(aChild);
		}
		if (theProof.hasAlternate()) {
			aCount += countDistinctProofs(theProof.getAlternate());
		}
		return aCount;
	}

	/**
	 * The result is never empty: theProof first, then each alternate in chain order.
	 */
	public static List<Proof> getAlternateList(Proof theProof) {
		List<Proof> aResult = newArrayList();
		while (theProof.hasAlternate()) {
			aResult.add(theProof);
			theProof = theProof.getAlternate();
		}
		aResult.add(theProof);
		return aResult;
	}
}
