/*
 * Wraps one value provider and turns the type of its value into a boolean literal; copy goes
 * through the package-private copy constructor, and canEquals accepts only other IsURI instances.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Implements isIRI/isURI: TRUE only when the argument evaluates to a URI.
 */
public final class IsURI extends AbstractUnaryValueProvider {
	public IsURI(final ValueProvider source) {
		super(source);
	}

	IsURI(final IsURI other) {
		super(other);
	}

	@Override public String toString() {
		return "IsURI(" + getArg() + ')';
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		// An error from the argument is not caught, so it is the error of the whole expression; a
		// literal, a blank node or a null value gives false instead.
		Value value = getArg().get();
		return Values.literal(value instanceof URI);
	}

	@Override public IsURI copy() {
		return new IsURI(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof IsURI);
	}
}
