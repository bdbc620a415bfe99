/*
 * Names a variable over object properties; all behaviour beyond the constructor comes from
 * ObjectPropertyVariable.
 */
package com.clarkparsia.reasoner.core.model.entities;

import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyVariable;

/**
 * <p>A variable over object properties.</p>
 */
public final class ObjectVariable extends ObjectPropertyVariable {

	public ObjectVariable(final String theName) {
		super(theName);
	}
}
