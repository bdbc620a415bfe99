package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.AbstractBinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>SPARQL logical-and over the effective boolean values of its two arguments. An error on one side is hidden when
 * the other side is false; otherwise the error is raised.</p>
 */
public final class And extends AbstractBinaryValueProvider {
	public And(final ValueProvider theFirstArg, final ValueProvider theSecondArg) {
		super(theFirstArg, theSecondArg);
	}

	And(final And theAnd) {
		super(theAnd);
	}

	@Override
	public String toString() {
		return "And(" + getFirstArg() + ", " + getSecondArg() + ")";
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

		// false on the left decides the result without evaluating the right
		if (aFirstError == null && !aFirst) {
			return Values.FALSE;
		}

		// an error on the right propagates, since the left is true or an error
		if (!getSecondArg().isTrue()) {
			return Values.FALSE;
		}

		if (aFirstError != null) {
			throw aFirstError;
		}

		return Values.TRUE;
	}

	@Override
	public And copy() {
		return new And(this);
	}

	@Override
	public boolean canEquals(final Object theObj) {
		return theObj instanceof And;
	}
}
