/*
 * Handles adding an xsd:yearMonthDuration to an xsd:time. Both arguments are checked for their
 * exact datatypes and parsed, but the parsed duration is then discarded and the time literal is
 * rebuilt from its own lexical form.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Ranges;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddYearMonthDurationToTime extends AbstractFunction {

    public AddYearMonthDurationToTime() {
        // Ranges.closed(2, 2) admits exactly two arguments, the same as passing the int 2, and
        // compares equal to that singleton range in equals and hashCode.
        super("addYearMonthDurationToTime", Ranges.closed(2, 2));
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            XMLGregorianCalendar time = DatetimeUtil.toXMLGregorianCalendar(assertTypedLiteral(values[0], XMLSchema.TIME), DatatypeConstants.TIME);
            // The result is discarded, but assertTypedLiteral still makes evaluation fail when the
            // second value is not typed as yearMonthDuration.
            DatetimeUtil.toDuration(assertTypedLiteral(values[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);

            // Adding years and months never changes the time of day, so the input's own
            // lexical form (including its timezone, if any) is the result.
            return Values.literal(time.toXMLFormat(), XMLSchema.TIME);
        }
        catch (IllegalStateException e) {
            // Conversion errors are rethrown as FunctionEvaluationException.
            throw new FunctionEvaluationException(e);
        }
    }
}
