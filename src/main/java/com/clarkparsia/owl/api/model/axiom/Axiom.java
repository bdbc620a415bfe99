/*
 * Passes each axiom's arguments to AbstractModelObject, so equality rests on class and arguments.
 */
package com.clarkparsia.owl.api.model.axiom;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>Base of the axioms.</p>
 */
public abstract class Axiom extends AbstractModelObject {

	protected Axiom(final Object... theArguments) {
		super(theArguments);
	}
}
