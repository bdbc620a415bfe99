package com.clarkparsia.owl.translation;

import com.clarkparsia.owl.model.core.axioms.Axiom;

import org.openrdf.model.Graph;

/**
 * <p>Writes axioms as RDF statements.</p>
 */
public interface AxiomWriter {

	/**
	 * Adds the statements of each axiom to the graph.
	 */
	void write(final Iterable<Axiom> theAxioms, final Graph theGraph);
}
