/*
 * Implements COUNT: the base class passes each evaluated value here, and this class adds up the
 * multiplicities of the non-null ones. copy carries over the count so far.
 */
package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>COUNT: the number of solutions for which the expression is bound and evaluates without error, as an
 * xsd:integer.</p>
 */
public final class CountFunction extends AbstractAggregateFunction {

	private long mCount = 0;

	public CountFunction(final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);
	}

	private CountFunction(final CountFunction theFunction) {
		super(theFunction);

		mCount = theFunction.mCount;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		if (theValue != null) {
			// A solution with multiplicity 3 adds 3. Under DISTINCT the base passes 1, and only
			// the first time a value appears.
			mCount += theMultiplicity;
		}
	}

	@Override
	public Value getValue() {
		// A new literal is built on each call; with nothing counted it is 0.
		return StardogValueFactory.instance().createLiteral(mCount, XMLSchema.INTEGER);
	}

	@Override
	public CountFunction copy() {
		return new CountFunction(this);
	}
}
