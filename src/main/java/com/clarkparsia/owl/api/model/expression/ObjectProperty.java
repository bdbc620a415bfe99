/*
 * Named object property keyed only by its name string; a DataProperty with the same name is
 * unequal, because equality compares classes.
 */
package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A named object property.</p>
 */
public final class ObjectProperty extends AbstractModelObject implements ObjectPropertyExpression {

	public ObjectProperty(final String theName) {
		super(theName);
	}

	public String getName() {
		return (String) getArgument(0);
	}
}
