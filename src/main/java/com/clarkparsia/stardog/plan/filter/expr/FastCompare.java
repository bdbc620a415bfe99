/*
 * Compares two operands for equality or inequality by their long ids instead of their RDF Values.
 * When an id is missing, it falls back to a DefaultCompare over the same operands. Both operands
 * must implement ProvidesLong, since isTrue casts them.
 */
package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

public final class FastCompare extends Compare {
	public FastCompare(final Op op, final ValueProvider firstArg, final ValueProvider secondArg) {
		super(op, firstArg, secondArg);
		// Any other operator fails here with IllegalArgumentException, because id equality says
		// nothing about ordering.
		Preconditions.checkArgument((op == Op.EQ) || (op == Op.NE));
	}

	@Override public Value get() throws ValueProviderException {
		return (isTrue() ? Values.TRUE : Values.FALSE);
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof FastCompare);
	}

	@Override public ValueProvider copy() {
		// Copies are rebuilt through the public constructor, which rechecks the operator, and both
		// operands are copied.
		return new FastCompare(mOp, getFirstArg().copy(), getSecondArg().copy());
	}

	@Override public boolean isTrue() throws ValueProviderException {
		final long firstId = ((ProvidesLong)getFirstArg()).longValue();
		final long secondId = ((ProvidesLong)getSecondArg()).longValue();
		boolean output;

		// without both ids, fall back to comparing the values
		if ((firstId == -1) || (secondId == -1)) {
			output = (new DefaultCompare(mOp, getFirstArg(), getSecondArg()).isTrue());
		}
		else {
			if (mOp == Op.EQ) {
				// With ids 7 and 7, EQ gives true and NE gives false.
				output = (firstId == secondId);
			}
			else {
				output = (firstId != secondId);
			}
		}

		return output;
	}

	@Override public String toString() {
		return getFirstArg() + " " + toOpString(mOp) + " " + getSecondArg();
	}
}
