/*
 * Rounds a numeric literal half-to-even at a decimal position set by an optional second argument.
 * The result datatype comes from NumericFunctions.commonNumericType over the datatypes of the
 * value and the place count. Rounding is done on a BigDecimal, which is then converted into the
 * chosen type.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Rounds the first argument half-to-even to the number of decimal places given by the optional second argument
 * (default 0). The result takes the common numeric type of both arguments.</p>
 *
 * @see Round
 */
public final class RoundHalfToEven extends AbstractFunction implements MathFunction {

	private static final Literal ZERO_LITERAL = Values.literal(0);

	public RoundHalfToEven() {
		super(XPathFunctions.ontology().round_half_to_even.stringValue(), Ranges.closed(1,2));
	}
	@Override
	protected Value internalEvaluate(final Value... args) throws FunctionEvaluationException {
		final Literal a = assertNumericLiteral(args[0]);
		// ZERO_LITERAL is used as the place count when only one argument is given, so rounding
		// goes to a whole number.
		final Literal places = args.length == 2 ? assertNumericLiteral(args[1]) : ZERO_LITERAL;

		try {
			// The place count's datatype takes part in the promotion too, so a decimal place count
			// such as 1.0 turns an xsd:integer value into an xsd:decimal result.
			final URI common = NumericFunctions.commonNumericType(a.getDatatype(), places.getDatatype());
			// Examples: 2.345 with 2 places gives 2.34, and 2.355 gives 2.36, because ties go to
			// the even digit. 2.50 with 0 places gives 2, since stripTrailingZeros drops the
			// leftover zeros. A negative count rounds left of the point: 125 with -1 gives 1.2E+2.
			final BigDecimal result = a.decimalValue().setScale(places.intValue(), RoundingMode.HALF_EVEN).stripTrailingZeros();

			Literal value = null;
			if (common.equals(XMLSchema.INTEGER)) {
				value = StardogValueFactory.instance().createLiteral(result.longValue(), XMLSchema.INTEGER);
			}
			else if (common.equals(XMLSchema.DOUBLE)) {
				value = StardogValueFactory.instance().createLiteral(result.doubleValue());
			}
			else if (common.equals(XMLSchema.DECIMAL)) {
				value = StardogValueFactory.instance().createLiteral(result);
			}
			else if (common.equals(XMLSchema.FLOAT)) {
				value = StardogValueFactory.instance().createLiteral(result.floatValue());
			}
			else {
				value = StardogValueFactory.instance().createLiteral(result.longValue(), XMLSchema.DECIMAL);
			}

			return value;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

	@Override
	public String toString() {
		return "roundHalfToEven";
	}

	@Override
	public String getOpString() {
		return "roundHalfToEven";
	}
}
