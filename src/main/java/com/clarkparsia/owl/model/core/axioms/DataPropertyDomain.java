package com.clarkparsia.owl.model.core.axioms;

import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.DataProperty;

/**
 * <p>Whatever has a value of the data property is in the domain.</p>
 */
public class DataPropertyDomain extends Axiom {

	public DataPropertyDomain(final DataProperty theProperty, final ClassExpression theDomain) {
		super(theProperty, theDomain);
	}

	public DataProperty getProperty() {
		return (DataProperty) getArgument(0);
	}

	public ClassExpression getDomain() {
		return (ClassExpression) getArgument(1);
	}
}
