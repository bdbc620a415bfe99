package com.clarkparsia.owl.translation;

import com.clarkparsia.owl.model.core.axioms.Axiom;

/**
 * <p>Receives the axioms an {@link AxiomExtractor} reads, one at a time.</p>
 */
public interface AxiomHandler {

	void handle(final Axiom theAxiom);
}
