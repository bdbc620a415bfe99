package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.ObjectProperty;

/**
 * <p>Whatever has a value of the property is in the domain.</p>
 */
public class ObjectPropertyDomain extends Axiom {

	public ObjectPropertyDomain(final ObjectProperty theProperty, final ClassExpression theDomain) {
		super(theProperty, theDomain);
	}

	public ObjectProperty getProperty() {
		return (ObjectProperty) getArgument(0);
	}

	public ClassExpression getDomain() {
		return (ClassExpression) getArgument(1);
	}
}
