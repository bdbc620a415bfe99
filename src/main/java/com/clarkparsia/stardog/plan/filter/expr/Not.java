/*
 * Negates the effective boolean value of its single argument: get asks the argument's isTrue and
 * returns the opposite boolean constant. The visitor receives this node, and copy builds a new Not
 * through the package-private copy constructor.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractUnaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>SPARQL logical-not: the negation of the effective boolean value of the argument. Errors propagate.</p>
 */
public final class Not extends AbstractUnaryValueProvider {
	public Not(final ValueProvider theArg) {
		super(theArg);
	}

	Not(final Not theNot) {
		super(theNot);
	}

	@Override
	public String toString() {
		return "Not(" + getArg() + ")";
	}

	@Override
	public void accept(final ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		// An exception from isTrue is not caught, so an argument with no effective boolean value
		// makes the negation fail instead of yielding true or false.
		return getArg().isTrue() ? Values.FALSE : Values.TRUE;
	}

	@Override
	public Not copy() {
		return new Not(this);
	}

	@Override
	public boolean canEquals(final Object theObj) {
		return theObj instanceof Not;
	}
}
