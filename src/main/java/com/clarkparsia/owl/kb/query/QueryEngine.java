package com.clarkparsia.owl.kb.query;

import com.clarkparsia.reasoner.core.query.Binding;

/**
 * <p>Answers {@link AxiomQuery}s over a knowledge base.</p>
 */
public interface QueryEngine {

	/**
	 * @return the answers; for a query without variables one empty answer if its axioms are entailed and
	 * none otherwise
	 */
	Iterable<Binding> execute(AxiomQuery theQuery);
}
