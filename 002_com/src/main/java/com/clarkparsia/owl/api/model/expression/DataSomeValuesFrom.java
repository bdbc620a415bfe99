package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with some value of the data property.</p>
 */
public class DataSomeValuesFrom extends AbstractModelObject implements ClassExpression {

	public DataSomeValuesFrom(final DataPropertyExpression theProperty) {
		super(theProperty);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(0);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
