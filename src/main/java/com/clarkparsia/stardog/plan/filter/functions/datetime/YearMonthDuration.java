/*
 * Builds an xsd:yearMonthDuration literal from integer years, integer months and an optional
 * boolean sign. Years are folded into a single month count. That count is normalized to a
 * non-negative size, with the sign adjusted to match. It is then split back into whole years and
 * leftover months for DatatypeFactory.newDuration.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import java.math.BigInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Creates a {@literal xsd:yearMonthDuration} literal.
 *
 *
 */
public final class YearMonthDuration extends AbstractFunction {
	public YearMonthDuration() {
		super("yearMonthDuration", Ranges.closed(2, 3));
	}

	@Override
	protected Value internalEvaluate(final Value... theValues) throws FunctionEvaluationException {
		try {
			// Years are scaled to months at once so both inputs can be summed in one long.
			final long aYears = assertTypedLiteral(theValues[0], XMLSchema.INTEGER).longValue()*12L;
			final long aMonths = assertTypedLiteral(theValues[1], XMLSchema.INTEGER).longValue();
			boolean aPositive = true;
			
			// Optional parameter specifies sign.
			if (theValues.length==3) {
				aPositive = assertTypedLiteral(theValues[2], StardogValueFactory.XSD.BOOLEAN).booleanValue();
			}
            
            long aYearInclMonths = aYears + aMonths;
            // A negative total flips the sign instead of being passed as a negative field: 1 year
            // and -14 months give -2, which is stored as 2 with the sign inverted, so the result
            // is -P2M.
            if (aYearInclMonths < 0) {
                aYearInclMonths = -aYearInclMonths;
                aPositive = !aPositive;
            }
            long aNumYears=aYearInclMonths/12;
            // Zero fields are passed as null so they are left out of the lexical form: 27 months
            // give 2 years and 3 months, P2Y3M.
            BigInteger aYearBi = (aNumYears > 0 ? BigInteger.valueOf(aNumYears) : null);
            long aNumMonths=aYearInclMonths-(aNumYears*12);
            BigInteger aMonthBi = (aNumMonths > 0 ? BigInteger.valueOf(aNumMonths) : null);
            // When both parts are zero, years is set to zero so the duration still has one field,
            // P0Y.
            if (aYearBi == null && aMonthBi == null) aYearBi = BigInteger.ZERO;
			final Duration aDuration = DatatypeFactory.newInstance()
			                                          .newDuration(aPositive, aYearBi, aMonthBi, null, null, null, null);

			return Values.literal(aDuration);
		}
		catch (NumberFormatException e) { 
			throw new FunctionEvaluationException(e);
		}
		catch (DatatypeConfigurationException e) {
			// A missing DatatypeFactory implementation is a setup failure rather than bad input,
			// so it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
