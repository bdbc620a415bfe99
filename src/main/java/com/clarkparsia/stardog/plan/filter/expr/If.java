package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractTernaryValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.google.common.collect.Lists;

import org.openrdf.model.Value;

/**
 * <p>SPARQL IF: evaluates the effective boolean value of the first argument and returns the value of the second
 * argument if it is true, of the third if it is false. An error in the condition is an error of the IF.</p>
 */
public final class If extends AbstractTernaryValueProvider {
	public If(final ValueProvider theCondition, final ValueProvider theThen, final ValueProvider theElse) {
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}

	If(final If theIf) {
		super(theIf);
	}

	@Override
	public String toString() {
		return "If(" + getFirstArg() + ", " + getSecondArg() + ", " + getThirdArg() + ")";
	}

	@Override
	public void accept(final ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Value get() throws ValueProviderException {
		// only the chosen branch is evaluated
		return getFirstArg().isTrue() ? getSecondArg().get() : getThirdArg().get();
	}

	@Override
	public If copy() {
		return new If(this);
	}

	@Override
	public boolean canEquals(final Object theObj) {
		return theObj instanceof If;
	}
}
