package com.clarkparsia.stardog.plan.aggregates;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Value;

/**
 * <p>GROUP_CONCAT: the string forms of the bound values of the expression joined by the separator, a single space
 * when the separator has no value. A blank node, or an evaluation error, leaves the result without a value.</p>
 */
public final class GroupConcatFunction extends AbstractAggregateFunction {

	private final ValueProvider mSeparator;

	/**
	 * The strings to join, in the order the solutions came
	 */
	private final List<String> mValues;

	private boolean mError = false;

	public GroupConcatFunction(final ValueProvider theSeparator, final boolean isDistinct, final ValueProvider theExpression) {
		super(isDistinct, theExpression);

		mSeparator = theSeparator;
		mValues = Lists.newArrayList();
	}

	private GroupConcatFunction(final GroupConcatFunction theFunction) {
		super(theFunction);

		mSeparator = theFunction.mSeparator.copy();
		mValues = Lists.newArrayList(theFunction.mValues);
		mError = theFunction.mError;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		if (theValue == null) {
			return;
		}

		if (theValue instanceof BNode) {
			mError = true;
			return;
		}

		for (long i = 0; i < theMultiplicity; i++) {
			mValues.add(theValue.stringValue());
		}
	}

	@Override
	protected void error(final ValueProviderException theError) {
		mError = true;
	}

	@Override
	public Value getValue() {
		if (mError) {
			return null;
		}

		String aSeparator = " ";
		try {
			final Value aValue = mSeparator.get();

			if (aValue != null) {
				aSeparator = aValue.stringValue();
			}
		}
		catch (ValueProviderException e) {
			return null;
		}

		return StardogValueFactory.instance().createLiteral(Joiner.on(aSeparator).join(mValues));
	}

	@Override
	public GroupConcatFunction copy() {
		return new GroupConcatFunction(this);
	}
}
