/*
 * Adds an xsd:dayTimeDuration to an xsd:time literal and returns an xsd:time. internalEvaluate
 * checks both datatypes, parses them through DatetimeUtil and applies the duration to a
 * GregorianCalendar built from the time. It then rebuilds a time from only the clock fields and
 * the input's timezone. IllegalStateException and factory failures are rethrown as
 * FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Ranges;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddDayTimeDurationToTime extends AbstractFunction {
    public AddDayTimeDurationToTime() {
        // closed(2, 2) is the same range the int constructor builds for 2.
        super("addDayTimeDurationToTime", Ranges.closed(2, 2));
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            // Both arguments are type-checked before parsing, so a wrong datatype fails with
            // FunctionEvaluationException rather than inside DatetimeUtil.
            XMLGregorianCalendar time = DatetimeUtil.toXMLGregorianCalendar(assertTypedLiteral(values[0], XMLSchema.TIME), DatatypeConstants.TIME);
            GregorianCalendar cal = time.toGregorianCalendar();
            Duration duration = DatetimeUtil.toDuration(assertTypedLiteral(values[1], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);


            // addTo keeps the duration's sign and fractional seconds, and Calendar.add carries
            // overflow into larger fields.
            duration.addTo(cal);

            // Only hour, minute, second and millisecond are read, so a carry past midnight is
            // dropped: 23:30 plus PT1H gives 00:30. The input's timezone is reused, so an input
            // without a timezone gives a result without one.
            XMLGregorianCalendar result = DatatypeFactory.newInstance().newXMLGregorianCalendarTime(
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND), time.getTimezone());
            return Values.literal(result.toXMLFormat(), XMLSchema.TIME);
        }
        catch (IllegalStateException e) {
            throw new FunctionEvaluationException(e);
        }
        catch (DatatypeConfigurationException e) {
            // DatatypeFactory.newInstance throws this when no implementation can be loaded, and a
            // new factory is created on every call.
            throw new FunctionEvaluationException(e);
        }
    }
}
