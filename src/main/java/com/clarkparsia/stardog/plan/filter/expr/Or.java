package com.clarkparsia.stardog.plan.filter.expr;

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
		return And.evaluate(getFirstArg(), getSecondArg(), true);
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
