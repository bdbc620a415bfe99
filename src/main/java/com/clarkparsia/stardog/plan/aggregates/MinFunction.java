package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.evaluation.util.ValueComparator;

/**
 * <p>MIN: the smallest bound value of the expression in the SPARQL ORDER BY ordering, or no value when there is none.
 * Unbound values and evaluation errors are left out.</p>
 */
public final class MinFunction extends AbstractAggregateFunction {

	private final ValueComparator mComparator = new ValueComparator();

	private Value mValue = null;

	public MinFunction(final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);
	}

	private MinFunction(final MinFunction theFunction) {
		super(theFunction);

		mValue = theFunction.mValue;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		if (theValue != null && (mValue == null || mComparator.compare(theValue, mValue) < 0)) {
			mValue = theValue;
		}
	}

	@Override
	public Value getValue() {
		return mValue;
	}

	@Override
	public MinFunction copy() {
		return new MinFunction(this);
	}
}
