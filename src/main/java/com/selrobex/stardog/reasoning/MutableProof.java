/*
 * Proof node built up step by step: the expression, type, children, named graphs and alternate can
 * all be changed after construction. Setting the expression also refreshes the Pellet axiom used
 * by AbstractProof's equality and hashing. Children keep insertion order, and getChildren exposes
 * the live set as Iterable<Proof>.
 */
package com.selrobex.stardog.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.stardog.stark.IRI;

import java.util.Set;

/**
 * <p>A mutable implementation of the {@link Proof} interface.  Can use the setter methods to fill in the children and
 * expression</p>
 *
 *
 */
public final class MutableProof extends AbstractProof implements Proof {

	private Axiom mAxiom;

	private com.stardog.stark.Axiom mExpression;

	private ProofType mType;

	/**
	 * Insertion-ordered and free of duplicates by equals, which compares axiom, type and children;
	 * changing a child's expression or type after adding it changes its hash code while it sits in
	 * this set.
	 */
	private Set<MutableProof> mChildren;

	private Set<IRI> mNamedGraphs;

	private MutableProof mAlternate;

	public MutableProof(final com.stardog.stark.Axiom theExpression,
	                    final ProofType theType) {
		this(theExpression, theType, ImmutableList.<Proof>of());
	}

	public MutableProof(final com.stardog.stark.Axiom theExpression, final ProofType theType, final Iterable<Proof> theChildren) {

		mType = theType;
		// The children are copied eagerly here, so any child that is not a MutableProof fails with
		// ClassCastException during construction.
		mChildren = Sets.newLinkedHashSet(Iterables.transform(theChildren, aChild -> (MutableProof) aChild));
		mNamedGraphs = Sets.newHashSet();
		setExpression(theExpression);
	}

	@Override
	public com.stardog.stark.Axiom getExpression() {
		return mExpression;
	}

	@Override
	public ProofType getType() {
		return mType;
	}

	public void setExpression(final com.stardog.stark.Axiom theExpression) {
		mExpression = theExpression;

		try {
			mAxiom = mExpression == null ? null : ReasoningUtils.convertToAxiom(theExpression);
		}
		catch (Exception e) {
			// expressions that cannot be converted leave no axiom
			mAxiom = null;
		}
	}

	public void setType(final ProofType theType) {
		mType = theType;
	}

	public void addChild(final MutableProof theChild) {
		mChildren.add(theChild);
	}

	public void addChildren(final Iterable<MutableProof> theChildren) {
		Iterables.addAll(mChildren, theChildren);
	}

	@Override
	public Iterable<Proof> getChildren() {
		// The double cast reuses the live set without copying, so later addChild calls show
		// through a view returned earlier.
		return (Iterable<Proof>) (Iterable<?>) mChildren;
	}

	public Iterable<MutableProof> getMutableChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return !mChildren.isEmpty();
	}

	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		// Returns the live set, so callers can add graphs directly, bypassing addNamedGraph's null
		// check.
		return mNamedGraphs;
	}

	public void addNamedGraph(IRI theGraph) {
		Preconditions.checkNotNull(theGraph);
		mNamedGraphs.add(theGraph);
	}

	@Override
	public MutableProof getAlternate() {
		return mAlternate;
	}

	@Override
    public boolean hasAlternate() {
		return mAlternate != null;
	}

	public void setAlternate(MutableProof theAlternate) {
		mAlternate = theAlternate;
	}
}
