/*
 * Subtracts the second xsd:yearMonthDuration argument from the first and returns the difference as
 * a new xsd:yearMonthDuration literal. Both arguments are parsed into javax Duration objects,
 * combined with Duration.subtract, and the result is written back through its lexical form.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;

/**
 * <p>Subtracts one {@xsd:yearMonthDuration} from another.</p>
 */
public final class SubtractYearMonthDurations extends AbstractFunction {
	public SubtractYearMonthDurations() {
		// Exactly two arguments, with the duration to subtract from coming first.
		super("subtractYearMonthDurations", Ranges.closed(2, 2));
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Duration aDur1 = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
			final Duration aDur2 = DatatypeLiterals.asDuration(assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
	
			// The literal is built from toString, which gives the lexical form of the difference,
			// and is typed yearMonthDuration explicitly.
			return Values.literal(aDur1.subtract(aDur2).toString(), StardogValueFactory.XSD.DURATION_YEARMONTH);
		}
		catch (IllegalStateException e) {
			// An IllegalStateException raised while parsing or subtracting becomes an evaluation
			// error instead of escaping the function.
			throw new FunctionEvaluationException(e);
		}
	}
}
