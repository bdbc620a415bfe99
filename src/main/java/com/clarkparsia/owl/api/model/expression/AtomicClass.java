/*
 * Named class whose only argument is its name, so equal name strings give equal objects; isAtomic
 * always returns true.
 */
package com.clarkparsia.owl.api.model.expression;

import com.clarkparsia.owl.api.model.AbstractModelObject;

/**
 * <p>A named class.</p>
 */
public final class AtomicClass extends AbstractModelObject implements ClassExpression {

	public AtomicClass(final String theName) {
		super(theName);
	}

	public String getName() {
		return (String) getArgument(0);
	}

	@Override
	public boolean isAtomic() {
		return true;
	}
}
