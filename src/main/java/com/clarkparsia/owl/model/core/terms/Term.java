package com.clarkparsia.owl.model.core.terms;

import com.clarkparsia.owl.model.core.Node;

/**
 * <p>Base of the terms of the model: IRIs, entities, anonymous individuals, literals and class expressions.</p>
 */
public abstract class Term extends Node {

	protected Term(final Object... theArguments) {
		super(theArguments);
	}
}
