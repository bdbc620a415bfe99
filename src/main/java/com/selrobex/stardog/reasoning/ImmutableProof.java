/*
 * Holds one proof node whose fields are fixed at construction, including the Pellet axiom derived
 * from the expression that AbstractProof uses for equality and hashing. Named graphs are copied
 * into an immutable set, while the children iterable is kept as passed in.
 */
package com.selrobex.stardog.reasoning;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.stardog.stark.Axiom;
import com.stardog.stark.IRI;

import java.util.Set;

/**
 * <p>An immutable implementation of the {@link Proof} interface.  The child elements of the proof should contain all
 * the proof nodes below this node.</p>
 *
 *
 */
final class ImmutableProof extends AbstractProof {

	private final Iterable<Proof> mChildren;

	private final boolean hasChildren;

	private final Axiom mExpression;

	private final com.clarkparsia.pellet.api.term.axiom.Axiom mAxiom;

	private final ProofType mType;

	private final Set<IRI> mNamedGraphs;

	private final Proof mAlternate;

	public ImmutableProof(final Axiom theExpression,
	                      final ProofType theType,
	                      final Iterable<Proof> theChildren,
	                      final Iterable<IRI> theNamedGraphs,
	                      final Proof theAlternate) {
		mChildren = theChildren;
		// Computed once, so it reflects the children as they were at construction.
		hasChildren = !Iterables.isEmpty(mChildren);
		mExpression = theExpression;
		// Keeps only the first converted axiom; a null expression, or one that converts to
		// nothing, leaves the axiom null, which hashCode counts as 0.
		mAxiom = mExpression == null ? null : Iterables.getFirst(ReasoningUtils.convertToAxioms(mExpression), null);
		mType = theType;
		// Copying means later changes to the caller's collection do not reach this node.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
		mAlternate = theAlternate;
	}

	@Override
    public Axiom getExpression() {
		return mExpression;
	}

	@Override
	public ProofType getType() {
		return mType;
	}

	@Override
    public Iterable<Proof> getChildren() {
		return mChildren;
	}

	@Override
    public boolean hasChildren() {
		return hasChildren;
	}

	@Override
	protected com.clarkparsia.pellet.api.term.axiom.Axiom getAxiom() {
		return mAxiom;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public Proof getAlternate() {
		return mAlternate;
	}

	@Override
	public boolean hasAlternate() {
		return mAlternate != null;
	}

}
