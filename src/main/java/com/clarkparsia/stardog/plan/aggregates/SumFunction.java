package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Add;
import com.clarkparsia.stardog.plan.filter.functions.numeric.Multiply;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>SUM: the sum of the bound values of the expression, with the numeric type promotion of addition; 0 when there
 * are none. A value that is not numeric, or an evaluation error, leaves the sum without a value.</p>
 */
public final class SumFunction extends AbstractAggregateFunction {

	private static final Add ADD = new Add();

	private static final Multiply MULTIPLY = new Multiply();

	/**
	 * The sum so far, null once an error occurred
	 */
	private Value mSum = StardogValueFactory.instance().createLiteral(0L, XMLSchema.INTEGER);

	public SumFunction(final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);
	}

	private SumFunction(final SumFunction theFunction) {
		super(theFunction);

		mSum = theFunction.mSum;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		if (theValue != null) {
			mSum = add(mSum, theValue, theMultiplicity);
		}
	}

	/**
	 * Adds the value, counted the given number of times, to the sum. Returns null, the error, when the sum is already
	 * an error or the value is not numeric.
	 */
	static Value add(final Value theSum, final Value theValue, final long theMultiplicity) {
		if (theSum == null) {
			return null;
		}

		try {
			final Value aValue = theMultiplicity == 1
			                     ? theValue
			                     : MULTIPLY.evaluate(theValue, StardogValueFactory.instance().createLiteral(theMultiplicity, XMLSchema.INTEGER));

			return ADD.evaluate(theSum, aValue);
		}
		catch (FunctionEvaluationException e) {
			return null;
		}
	}

	@Override
	protected void error(final ValueProviderException theError) {
		mSum = null;
	}

	@Override
	public Value getValue() {
		return mSum;
	}

	@Override
	public SumFunction copy() {
		return new SumFunction(this);
	}
}
