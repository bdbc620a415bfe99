package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.Node;

/**
 * <p>Base of the axioms of the OWL structural model.</p>
 */
public abstract class Axiom extends Node {

	protected Axiom(final Object... theArguments) {
		super(theArguments);
	}
}
