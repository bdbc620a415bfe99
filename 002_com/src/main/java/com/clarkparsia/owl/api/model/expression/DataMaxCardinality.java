package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with at most the given number of values of the data property.</p>
 */
public class DataMaxCardinality extends AbstractModelObject implements ClassExpression {

	public DataMaxCardinality(final Integer theCardinality, final DataPropertyExpression theProperty) {
		super(theCardinality, theProperty);
	}

	public Integer getCardinality() {
		return (Integer) getArgument(0);
	}

	public DataPropertyExpression getProperty() {
		return (DataPropertyExpression) getArgument(1);
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
}
