package com.selrobex.stardog.reasoning;

import com.selrobex.stardog.StardogException;
import com.stardog.stark.Axiom;
import com.stardog.stark.Axioms;
import com.stardog.stark.IRI;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * <p>An explainer which will attempt to find explanations for inconsistencies/unsatisfiable
 * as well as logical consequences.
 * </p>
 *
 */
public interface StardogExplainer {

	/**
	 * Used as a request to explain an inconsistency. When asking for a proof, it is also possible to
	 * specify this as the expression and find explanations for the inconsistency of the contents of
	 * database/active graphs
	 */
	public static final Axiom INCONSISTENCY = Axioms.fromStatements();

	/**
	 * Settings return an explainer so calls can be chained. computeNamedGraphs and
	 * mergeExplanations take no argument and only switch a feature on.
	 */
	StardogExplainer countLimit(int limit);

	StardogExplainer timeLimit(long limit, TimeUnit unit);

	StardogExplainer computeNamedGraphs();

	StardogExplainer mergeExplanations();

	StardogExplainer activeGraphs(Collection<IRI> activeGraphs);

	Iterable<Proof> proofs() throws StardogException;

	Proof proof() throws StardogException;
}
