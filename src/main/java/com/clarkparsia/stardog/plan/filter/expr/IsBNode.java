/*
 * Tests whether its single argument evaluates to a blank node and returns the answer as a boolean
 * literal built by Values.literal.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.BNode;
import org.openrdf.model.Value;

public final class IsBNode extends AbstractUnaryValueProvider {
	public IsBNode(final ValueProvider source) {
		super(source);
	}

	IsBNode(final IsBNode other) {
		super(other);
	}

	@Override public String toString() {
		return "IsBNode(" + getArg() + ')';
	}

	@Override public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}

	@Override public Value get() throws ValueProviderException {
		Value value = getArg().get();
		// A null argument value gives false, and any exception from the argument propagates
		// instead of producing false. Only a BNode passes, so a URI yields false here even though
		// IsResource would accept it.
		return Values.literal((value != null) && (value instanceof BNode));
	}

	@Override public IsBNode copy() {
		return new IsBNode(this);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof IsBNode);
	}
}
