/*
 * A unary filter node whose truth depends only on whether its argument produced the unbound
 * sentinel. ValueSolution.get returns that sentinel for positions past the solution's size. Like
 * the other expression nodes, it supports visitor dispatch and copying.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;

import org.openrdf.model.Value;

/**
 * <p>
 * Implements the BOUND expression builtin, which evaluates to true if its argument is not {@link ValueProviders#VALUE_NOT_BOUND}, false otherwise.
 * </p>
 * 
 */
public final class Bound extends AbstractUnaryValueProvider {
	public Bound(final ValueProvider arg) {
		super(arg);
	}

	public Bound(final Bound other) {
		super(other);
	}

	@Override public String toString() {
		return "Bound(" + getArg() + ")";
	}

	@Override public void accept(final ValueProviderVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The test is by reference, so only the sentinel instance itself counts as unbound. An
	 * exception from the argument propagates rather than yielding FALSE.
	 */
	@Override public Value get() throws ValueProviderException {
		return (getArg().get() == ValueProviders.VALUE_NOT_BOUND ? Values.FALSE : Values.TRUE);
	}

	@Override public Bound copy() {
		return new Bound(this);
	}

	@Override public boolean canEquals(final Object object) {
		return (object instanceof Bound);
	}
}
