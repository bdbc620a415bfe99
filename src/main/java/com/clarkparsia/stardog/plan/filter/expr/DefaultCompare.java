package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>
 * The default implementation of {@link Compare}.
 * </p>
 * 
 */
public final class DefaultCompare extends Compare {
	public DefaultCompare(final Op op, final ValueProvider firstArg, final ValueProvider secondArg) {
		super(op, firstArg, secondArg);
	}

    DefaultCompare(final Compare compare) {
		super(compare);
	}

	@Override public Compare copy() {
		return new DefaultCompare(this);
	}

	@Override public Value get() throws ValueProviderException {
		final Value firstValue = getFirstArg().get();
		final Value secondValue = getSecondArg().get();

		Value output;
		// An unbound operand is an error, as SPARQL says, under every operator and on either side: so
		// !(?x = 1) and 1 != ?x reject a solution without ?x, as ?x != 1 does.
		if ((firstValue == null) || (secondValue == null)) {
			throw new ValueProviderException("Cannot compare an unbound value");
		}

		// Handle literals specifically
		else if ((firstValue instanceof Literal) && (secondValue instanceof Literal)) {
			// The operator is passed to the literal comparator, which decides ordering as well as
			// equality.
			output = (
				mLiteralComparator.compare((Literal)firstValue, (Literal)secondValue, mOp)
					? Values.TRUE
					: Values.FALSE
			);
		}

		// Handle non-Literal values
		else {
			// Non-literals, or a literal paired with a non-literal, support only EQ and NE through
			// equals. Ordering operators give FALSE.
			switch (mOp) {
				case EQ: {
					output = (firstValue.equals(secondValue)
                              ? Values.TRUE
                              : Values.FALSE);

					break;
				}

				case NE: {
					output = (!firstValue.equals(secondValue)
                              ? Values.TRUE
                              : Values.FALSE);

					break;
				}

				default: {
					output = Values.FALSE;

					break;
				}
			}
		}

		return output;
	}

	@Override public boolean canEquals(final Object obj) {
		return (obj instanceof DefaultCompare);
	}

}
