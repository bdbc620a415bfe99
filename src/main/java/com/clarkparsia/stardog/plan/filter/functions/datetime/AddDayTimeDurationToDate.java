/*
 * Adds an xsd:dayTimeDuration to an xsd:date and returns a new xsd:date. The date literal is
 * parsed into an XMLGregorianCalendar, turned into a GregorianCalendar, shifted in place by the
 * duration, and then rebuilt from year, month and day only, so any hours the addition produced are
 * dropped.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddDayTimeDurationToDate extends AbstractFunction {
    public AddDayTimeDurationToDate() {
        super("addDayTimeDurationToDate", 2);
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            // assertTypedLiteral rejects a value whose datatype is not exactly xsd:date before it
            // is parsed.
            XMLGregorianCalendar xcal = DatetimeUtil.toXMLGregorianCalendar(assertTypedLiteral(values[0], XMLSchema.DATE), DatatypeConstants.DATE);
            GregorianCalendar cal = xcal.toGregorianCalendar();
            Duration duration = DatetimeUtil.toDuration(assertTypedLiteral(values[1], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);

            // addTo keeps the duration's sign and fractional seconds. Calendar.add carries into larger
            // fields, so hours that pass midnight roll into the next day.
            duration.addTo(cal);

            // Calendar months start at zero, so one is added; the timezone comes from the parsed
            // input, not from the shifted calendar. For example 2020-01-31 plus PT25H reaches
            // February 1 at 01:00, and only 2020-02-01 is kept.
            XMLGregorianCalendar result = DatatypeFactory.newInstance().newXMLGregorianCalendarDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), xcal.getTimezone());
            return Values.literal(result.toXMLFormat(), XMLSchema.DATE);
        }
        catch (IllegalStateException e) {
            // An IllegalStateException raised while converting or adding is rethrown as
            // FunctionEvaluationException, the error type evaluate declares.
            throw new FunctionEvaluationException(e);
        }
        catch (DatatypeConfigurationException e) {
            // DatatypeFactory.newInstance throws this when no factory implementation can be
            // loaded.
            throw new FunctionEvaluationException(e);
        }
    }
}
