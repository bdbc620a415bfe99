package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Divide;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>AVG: the sum of the bound values of the expression divided by their count, so the average of integers is an
 * xsd:decimal; 0 when there are none. A value that is not numeric, or an evaluation error, leaves the average without
 * a value.</p>
 */
public final class AvgFunction extends AbstractAggregateFunction {

	private static final Divide DIVIDE = new Divide();

	/**
	 * The sum so far, null once an error occurred
	 */
	private Value mSum = StardogValueFactory.instance().createLiteral(0L, XMLSchema.INTEGER);

	private long mCount = 0;

	public AvgFunction(final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);
	}

	private AvgFunction(final AvgFunction theFunction) {
		super(theFunction);

		mSum = theFunction.mSum;
		mCount = theFunction.mCount;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		if (theValue != null) {
			mSum = SumFunction.add(mSum, theValue, theMultiplicity);
			mCount += theMultiplicity;
		}
	}

	@Override
	protected void error(final ValueProviderException theError) {
		mSum = null;
	}

	@Override
	public Value getValue() {
		if (mSum == null || mCount == 0) {
			return mSum;
		}

		try {
			return DIVIDE.evaluate(mSum, StardogValueFactory.instance().createLiteral(mCount, XMLSchema.INTEGER));
		}
		catch (FunctionEvaluationException e) {
			return null;
		}
	}

	@Override
	public AvgFunction copy() {
		return new AvgFunction(this);
	}
}
