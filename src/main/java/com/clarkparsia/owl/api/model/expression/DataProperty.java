/*
 * Named data property keyed only by its name string; an ObjectProperty with the same name is
 * unequal, because equality compares classes.
 */
package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A named data property.</p>
 */
public final class DataProperty extends AbstractModelObject implements DataPropertyExpression {

	public DataProperty(final String theName) {
		super(theName);
	}

	public String getName() {
		return (String) getArgument(0);
	}
}
