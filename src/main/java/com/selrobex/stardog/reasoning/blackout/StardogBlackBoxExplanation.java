/*
 * Explains inferred axioms with pellet's black-box method, run against a TBox knowledge base. The
 * explanation also adds ABox statements from an index reader about each named individual it
 * expands. explain rejects the inconsistency sentinel and runs the inherited search on mTBox. It
 * then wraps the resulting axioms as one INFERRED proof. The initial entailment check is skipped,
 * and ABox lookup failures are logged without stopping the search.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.stardog.Contexts;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.reasoning.Proof;
import com.selrobex.stardog.reasoning.ProofType;
import com.selrobex.stardog.reasoning.Proofs;
import com.selrobex.stardog.reasoning.ReasoningUtils;
import com.selrobex.stardog.reasoning.StardogExplainer;
import com.google.common.collect.ImmutableList;
import com.stardog.stark.Axiom;
import com.stardog.stark.Resource;
import com.stardog.stark.Statement;
import com.stardog.stark.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Black-box explanation that also adds the ABox statements about individuals to the expansion axioms.
 */

final class StardogBlackBoxExplanation extends BlackBoxExplanation implements StardogAxiomExplainer {

	/**
	 * ABox statements are read from here on demand during expansion, not loaded up front.
	 */
	private final IndexReader aABox;

	private final KnowledgeBase mTBox;

	public StardogBlackBoxExplanation(final Factory<? extends KnowledgeBase> factory, final KnowledgeBase tbox, final IndexReader abox) {
		super(factory);
		aABox = abox;
		mTBox = tbox;
	}

	@Override
	public Iterable<Proof> explain(final Axiom theExpr, final com.clarkparsia.pellet.api.term.axiom.Axiom theAxiom, final Options theOptions) {

		// Identity comparison against the shared sentinel expression.
		if (theExpr == StardogExplainer.INCONSISTENCY) {
			throw new UnsupportedOperationException("Cannot explain inconsistency");
		}

		// The result always holds exactly one proof, built from the axioms the black-box search
		// found for theAxiom in mTBox.
		return ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(explain(mTBox, theAxiom))));
	}

	/**
	 * The entailment is assumed to hold; no initial entailment check is performed.
	 */
	@Override
	protected boolean isInitiallyEntailed(com.clarkparsia.pellet.api.term.axiom.Axiom entailment) {
		return true;
	}

	@Override
	protected void addDefiningAxioms(NamedEntity obj, Set<com.clarkparsia.pellet.api.term.axiom.Axiom> expansionAxioms) {
		// The inherited TBox definitions are added first, then the individual's ABox statements.
		super.addDefiningAxioms(obj, expansionAxioms);
		addABoxAxioms(obj, expansionAxioms);
	}

	private void addABoxAxioms(final NamedEntity obj, final Set<com.clarkparsia.pellet.api.term.axiom.Axiom> expansionAxioms) {
		if (obj instanceof NamedIndividual) {
			try {
				Resource ind = Values.iri(obj.getName());
				// Two scans, with the individual as subject and as object across all contexts, are
				// concatenated; try-with-resources closes both.
				try (final CloseableIterator<Statement> stmts = CloseableIterator.concat(Arrays.asList(Indexes.statements(aABox, ind, null, null, Contexts.ALL),
				                                                                                       Indexes.statements(aABox, null, null, ind, Contexts.ALL)))) {
					Collection<com.clarkparsia.pellet.api.term.axiom.Axiom> axioms = ReasoningUtils.convertToAxioms(stmts);

					expansionAxioms.addAll(axioms);
				}
			} catch (Exception e) {
				// On failure the expansion set keeps only what was added before the error, and the
				// search continues.
				LOGGER.warn(String.format("Cannot expand %s", obj), e);
			}
		}
	}

}
