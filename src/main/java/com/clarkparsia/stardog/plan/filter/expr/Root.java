/*
 * Wraps a single expression so that visitors pass straight to the wrapped argument and never see
 * the wrapper, while evaluating the wrapper itself yields false.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

public final class Root extends AbstractUnaryValueProvider {

	public Root(ValueProvider provider) {
		super(provider);
	}
	
	@Override
	public void accept(ValueProviderVisitor visitor) {
		getArg().accept(visitor);
	}
	
	@Override
	public Value get() throws ValueProviderException {
		return Values.FALSE;
	}

	@Override
	public ValueProvider copy() {
		// The copy reuses the same argument object instead of copying it.
		return new Root(getArg());
	}
}
