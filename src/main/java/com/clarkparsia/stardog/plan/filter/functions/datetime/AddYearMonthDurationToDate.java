package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddYearMonthDurationToDate extends AbstractFunction {

    public AddYearMonthDurationToDate() {
        super("addYearMonthDurationToDate", 2);
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {

        try {
            // The date must be an xsd:date and the duration a yearMonthDuration; other datatypes
            // fail here before any parsing.
            XMLGregorianCalendar xcal = DatetimeUtil.toXMLGregorianCalendar(assertTypedLiteral(values[0], XMLSchema.DATE), DatatypeConstants.DATE);
            GregorianCalendar cal = xcal.toGregorianCalendar();
            Duration duration = DatetimeUtil.toDuration(assertTypedLiteral(values[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);

            // Years and months are added in one step as a total of months, with the duration's sign.
            // When the resulting day does not exist, Calendar.add clamps it once, so day 31 plus one
            // month lands on the last day of a shorter month.
            cal.add(Calendar.MONTH, duration.getSign() * (duration.getYears() * 12 + duration.getMonths()));

            xcal.setYear(cal.get(Calendar.YEAR));
            xcal.setMonth(cal.get(Calendar.MONTH) + 1);
            xcal.setDay(cal.get(Calendar.DAY_OF_MONTH));

            return Values.literal(xcal.toXMLFormat(), XMLSchema.DATE);
        }
        catch (IllegalStateException e) {
            throw new FunctionEvaluationException(e);
        }

    }
}
