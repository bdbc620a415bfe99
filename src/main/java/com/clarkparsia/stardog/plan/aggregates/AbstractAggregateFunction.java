package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>Base of the aggregate functions: evaluates the expression on each solution and hands the value to
 * {@link #aggregate}. With DISTINCT a value is handed over only the first time it is seen, otherwise it is handed
 * over with the multiplicity of its solution.</p>
 */
abstract class AbstractAggregateFunction implements AggregateFunction {

	private final boolean mDistinct;

	private final ValueProvider mExpression;

	/**
	 * The values seen so far, only filled for DISTINCT
	 */
	private final Set<Value> mSeen;

	protected AbstractAggregateFunction(final boolean isDistinct, final ValueProvider theExpression) {
		mDistinct = isDistinct;
		mExpression = theExpression;
		mSeen = Sets.newHashSet();
	}

	/**
	 * The copy gets a copy of the expression and of the values seen so far.
	 */
	protected AbstractAggregateFunction(final AbstractAggregateFunction theFunction) {
		mDistinct = theFunction.mDistinct;
		mExpression = theFunction.mExpression.copy();
		mSeen = Sets.newHashSet(theFunction.mSeen);
	}

	@Override
	public boolean isDistinct() {
		return mDistinct;
	}

	@Override
	public ValueProvider getExpression() {
		return mExpression;
	}

	@Override
	public void apply(final ValueSolution theSolution) {
		final Value aValue;

		mExpression.setSolution(theSolution);

		try {
			aValue = mExpression.get();
		}
		catch (ValueProviderException e) {
			error(e);
			return;
		}

		if (!mDistinct) {
			aggregate(aValue, theSolution.getMultiplicity());
		}
		else if (mSeen.add(aValue)) {
			aggregate(aValue, 1);
		}
	}

	/**
	 * Adds a value of the expression to the aggregate.
	 *
	 * @param theValue the value, null when the expression is unbound for the solution
	 * @param theMultiplicity how many times the value counts
	 */
	protected abstract void aggregate(final Value theValue, final long theMultiplicity);

	/**
	 * Called when the expression cannot be evaluated for a solution. Ignored unless a function overrides it.
	 */
	protected void error(final ValueProviderException theError) {
	}
}
