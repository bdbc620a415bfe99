/*
 * Adds an xsd:dayTimeDuration to an xsd:dateTime. Each argument must carry exactly its expected
 * datatype; the dateTime is turned into a GregorianCalendar, shifted in place by the duration,
 * converted back to an XMLGregorianCalendar, and its lexical form becomes the new xsd:dateTime
 * literal.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddDayTimeDurationToDateTime extends AbstractFunction {
    public AddDayTimeDurationToDateTime() {
        super("addDayTimeDurationToDateTime", 2);
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            // The XMLGregorianCalendar is only needed to reach a GregorianCalendar, so it is not
            // kept.
            GregorianCalendar cal = DatetimeUtil.toXMLGregorianCalendar(assertTypedLiteral(values[0], XMLSchema.DATETIME), DatatypeConstants.DATETIME).toGregorianCalendar();
            Duration duration = DatetimeUtil.toDuration(assertTypedLiteral(values[1], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);

            // addTo keeps the duration's sign and fractional seconds. Calendar.add carries into larger
            // fields, so 23:00 plus two hours becomes 01:00 on the next day.
            duration.addTo(cal);

            // The whole calendar is converted back, so the time of day survives and the offset
            // written comes from the calendar's time zone; a new DatatypeFactory is obtained on
            // each call.
            return Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal).toXMLFormat(), XMLSchema.DATETIME);
        }
        catch (IllegalStateException e) {
            // Conversion and addition errors are rethrown as FunctionEvaluationException.
            throw new FunctionEvaluationException(e);
        }
        catch (DatatypeConfigurationException e) {
            throw new FunctionEvaluationException(e);
        }
    }
}
