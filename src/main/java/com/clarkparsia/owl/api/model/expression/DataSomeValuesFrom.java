package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>The things with some value of the data property.</p>
 */
public class DataSomeValuesFrom extends AbstractModelObject implements ClassExpression {

	@Override
	public boolean isAtomic() {
		return false;
	}
}
