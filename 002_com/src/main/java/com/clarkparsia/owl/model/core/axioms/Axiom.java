package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.Node;

/**
 * <p>Base of the axioms of the OWL structural model.</p>
 */
public abstract class Axiom extends Node implements com.clarkparsia.logic.core.model.axiom.Axiom {

	protected Axiom(final Object... theArguments) {
		super(theArguments);
	}
}
