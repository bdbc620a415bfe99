package com.clarkparsia.owl.translation;

import com.clarkparsia.owl.model.core.axioms.Axiom;

import java.util.Set;

/**
 * <p>Reads the axioms that the statements of a graph stand for.</p>
 *
 * @param <G> the kind of graph read
 */
public interface AxiomExtractor<G> {

	/**
	 * Reads the axioms of the graph and hands each to the handler, once.
	 */
	void extract(final G theGraph, final AxiomHandler theHandler);

	/**
	 * @return the axioms of the graph
	 */
	Set<Axiom> toAxioms(final G theGraph);
}
