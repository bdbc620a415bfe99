/*
 * Tests whether its single argument evaluates to an RDF Resource and returns the answer as a
 * boolean literal from Values.literal.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public final class IsResource extends AbstractUnaryValueProvider {
	public IsResource(final ValueProvider source) {
		super(source);
	}

	IsResource(final IsResource other) {
		super(other);
	}

	@Override public String toString() {
		return "IsResource(" + getArg() + ')';
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		Value value = getArg().get();
		// In the openrdf model, Resource covers both URIs and blank nodes, so this accepts either
		// and rejects only literals and null. An exception from the argument propagates.
		return Values.literal((value != null) && (value instanceof Resource));
	}

	@Override public IsResource copy() {
		return new IsResource(this);
	}
	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof IsResource);
	}
}
