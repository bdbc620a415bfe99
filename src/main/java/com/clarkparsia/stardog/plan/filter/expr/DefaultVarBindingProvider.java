/*
 * A variable-binding leaf node identified by an int binding position. It adds visitor dispatch,
 * copying and type-checked equality to what VarBindingProvider supplies.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

public final class DefaultVarBindingProvider extends VarBindingProvider {
	public DefaultVarBindingProvider(final int bindingName) {
		super(bindingName);
	}

	DefaultVarBindingProvider(final DefaultVarBindingProvider other) {
		super(other);
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public DefaultVarBindingProvider copy() {
		return new DefaultVarBindingProvider(this);
	}

	@Override public boolean canEquals(final Object obj) {
		// The other object must be this class as well as pass the parent's check.
		return (obj instanceof DefaultVarBindingProvider) && super.canEquals(obj);
	}
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#replaceChildNode(com.clarkparsia.stardog.plan.filter.ValueProvider, com.clarkparsia.stardog.plan.filter.ValueProvider)
	 */
	@Override
	public void replaceChildNode(ValueProvider oldNode,
			ValueProvider replacement) {
		/* do nothing */
	}
}
