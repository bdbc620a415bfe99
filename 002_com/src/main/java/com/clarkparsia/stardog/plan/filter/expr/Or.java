package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractBinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>SPARQL logical-or over the effective boolean values of its two arguments. An error on one side is hidden when
 * the other side is true; otherwise the error is raised.</p>
 */
public final class Or extends AbstractBinaryValueProvider {
	public Or(final ValueProvider theFirstArg, final ValueProvider theSecondArg) {
		super(theFirstArg, theSecondArg);
	}

	Or(final Or theOr) {
		super(theOr);
	}

	@Override
	public String toString() {
		return "Or(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	@Override
	public void accept(final ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		ValueProviderException aFirstError = null;
		boolean aFirst = false;

		try {
			aFirst = getFirstArg().isTrue();
		}
		catch (ValueProviderException e) {
			aFirstError = e;
		}

		// true on the left decides the result without evaluating the right
		if (aFirstError == null && aFirst) {
			return Values.TRUE;
		}

		// an error on the right propagates, since the left is false or an error
		if (getSecondArg().isTrue()) {
			return Values.TRUE;
		}

		if (aFirstError != null) {
			throw aFirstError;
		}

		return Values.FALSE;
	}

	@Override
	public Or copy() {
		return new Or(this);
	}

	@Override
	public boolean canEquals(final Object theObj) {
		return theObj instanceof Or;
	}
}
