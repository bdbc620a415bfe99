/*
 * A variable-binding leaf that exposes, through ProvidesLong, the raw id stored at its binding
 * position in the current solution. This lets FastCompare compare ids without dictionary lookups.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

public final class FastVarBindingProvider extends VarBindingProvider implements ProvidesLong {
	public FastVarBindingProvider(final int bindingName) {
		super(bindingName);
	}

	FastVarBindingProvider(final FastVarBindingProvider source) {
		super(source);
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public long longValue() {
		// Goes through ValueSolution.getIndex, which, unlike ValueSolution.get, does not map a
		// position past the end to VALUE_NOT_BOUND.
		return getSolution().getIndex(mBindingName);
	}

	@Override public FastVarBindingProvider copy() {
		return new FastVarBindingProvider(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof FastVarBindingProvider);
	}

	@Override
	public void replaceChildNode(ValueProvider oldNode,
			ValueProvider replacement) {
		/* do nothing */
	}
}
