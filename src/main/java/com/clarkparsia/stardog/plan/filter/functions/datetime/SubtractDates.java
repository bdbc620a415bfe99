/*
 * Subtracts the second xsd date from the first and gives back the difference as an xsd
 * dayTimeDuration. Both dates are turned into epoch milliseconds through GregorianCalendar. The
 * signed difference is then turned back into a normalized day-time duration, so a first date that
 * is earlier gives a negative duration.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class SubtractDates extends AbstractFunction {

	public SubtractDates() {
		super("subtractDates", Ranges.closed(2, 2));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aDateLit1 = assertTypedLiteral(theArgs[0], StardogValueFactory.XSD.DATE);
			final Literal aDateLit2 = assertTypedLiteral(theArgs[1], StardogValueFactory.XSD.DATE);

			XMLGregorianCalendar aDate1 = DatatypeLiterals.asCalendar(aDateLit1, DatatypeConstants.DATE);
			XMLGregorianCalendar aDate2 = DatatypeLiterals.asCalendar(aDateLit2, DatatypeConstants.DATE);

			// When the first date is two days after the second, the difference is 172,800,000 ms,
			// which is a two-day duration. Timezone offsets on the dates are counted in the
			// milliseconds.
			long aDiff = aDate1.toGregorianCalendar().getTimeInMillis() - aDate2.toGregorianCalendar().getTimeInMillis();

			return Values.literal(DatatypeFactory.newInstance().newDurationDayTime(aDiff).toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (DatatypeConfigurationException e) {
			// This exception is thrown from a catch clause, so the IllegalStateException handler
			// of the same try does not catch it. It goes to the caller unwrapped.
			throw new IllegalStateException(e);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}
