/*
 * Tests whether its single argument evaluates to an RDF Literal of any kind (typed,
 * language-tagged or plain) and returns the answer as a boolean literal.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class IsLiteral extends AbstractUnaryValueProvider {
	public IsLiteral(final ValueProvider source) {
		super(source);
	}

	IsLiteral(final IsLiteral other) {
		super(other);
	}

	@Override public String toString() {
		return "IsLiteral(" + getArg() + ')';
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		Value value = getArg().get();
		// A null argument value yields false, while an exception from the argument propagates.
		// URIs and blank nodes both give false.
		return Values.literal((value != null) && (value instanceof Literal));
	}

	@Override public IsLiteral copy() {
		return new IsLiteral(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof IsLiteral);
	}
}
