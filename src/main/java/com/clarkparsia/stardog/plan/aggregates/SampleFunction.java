/*
 * Implements SAMPLE by keeping the first non-null value it receives. Multiplicity has no effect on
 * the result.
 */
package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;

import org.openrdf.model.Value;

/**
 * <p>SAMPLE: the first bound value of the expression, or no value when there is none.</p>
 */
public final class SampleFunction extends AbstractAggregateFunction {

	private Value mSample = null;

	public SampleFunction(final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);
	}

	private SampleFunction(final SampleFunction theFunction) {
		super(theFunction);

		mSample = theFunction.mSample;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		// A null argument leaves mSample null, so the next bound value is still taken.
		if (mSample == null) {
			mSample = theValue;
		}
	}

	@Override
	public Value getValue() {
		return mSample;
	}

	@Override
	public SampleFunction copy() {
		return new SampleFunction(this);
	}
}
