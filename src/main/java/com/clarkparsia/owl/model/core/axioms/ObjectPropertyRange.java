/*
 * Pairs an object property with the class expression its values fall in. The getters read by
 * position, so the constructor's order must match them. With no accept override, visitors reach
 * this axiom only through defaultVisit.
 */
package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>Every value of the property is in the range.</p>
 */
public class ObjectPropertyRange extends Axiom {

	public ObjectPropertyRange(final ObjectProperty theProperty, final ClassExpression theRange) {
		super(theProperty, theRange);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public ClassExpression getRange() {
		return (ClassExpression) getArgument(1);
	}
}
