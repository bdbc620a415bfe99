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
		return evaluate(getFirstArg(), getSecondArg(), false);
	}

	/**
	 * Logical-and (theDecisive false) or logical-or (theDecisive true) of the effective boolean values of the two
	 * arguments: theDecisive on either side decides the result and hides an error on the other side.
	 */
	static Value evaluate(final ValueProvider theFirstArg, final ValueProvider theSecondArg, final boolean theDecisive) throws ValueProviderException {
		ValueProviderException aFirstError = null;
		boolean aFirst = false;

		try {
			aFirst = theFirstArg.isTrue();
		}
		catch (ValueProviderException e) {
			aFirstError = e;
		}

		// the decisive value on the left decides the result without evaluating the right
		if (aFirstError == null && aFirst == theDecisive) {
			return Values.literal(theDecisive);
		}

		// an error on the right propagates, since the left is not decisive or an error
		if (theSecondArg.isTrue() == theDecisive) {
			return Values.literal(theDecisive);
		}

		if (aFirstError != null) {
			throw aFirstError;
		}

		return Values.literal(!theDecisive);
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
