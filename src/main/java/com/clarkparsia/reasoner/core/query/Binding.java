package com.clarkparsia.reasoner.core.query;

import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>An answer of a {@link Query}: the values of its variables. A variable is known by its name, so
 * variables of one name in different atoms share their value.</p>
 */
public final class Binding implements Function<Expression, Expression> {

	static final Binding EMPTY = new Binding(ImmutableMap.<String, Expression>of());

	private final Map<String, Expression> mValues;

	private Binding(final Map<String, Expression> theValues) {
		mValues = theValues;
	}

	/**
	 * @return the value of the variable, or the term itself if it is not a variable; null for a variable
	 * this answer does not bind
	 */
	@Override
	public Expression apply(final Expression theTerm) {
		return theTerm.isVariable() ? mValues.get(theTerm.getName()) : theTerm;
	}

	/**
	 * @return this binding with the variable bound to the value
	 */
	Binding with(final Expression theVariable, final Expression theValue) {
		final Map<String, Expression> aValues = Maps.newLinkedHashMap(mValues);
		aValues.put(theVariable.getName(), theValue);
		return new Binding(aValues);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Binding && mValues.equals(((Binding) theObj).mValues);
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
