/*
 * Sums two xsd:yearMonthDuration literals. Both must carry that exact datatype and are parsed
 * through DatetimeUtil; the sum from Duration.add is returned in its lexical form with the same
 * datatype.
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

public final class AddYearMonthDurations extends AbstractFunction {
    public AddYearMonthDurations() {
        // A closed range from two to two accepts exactly two arguments.
        super("addYearMonthDurations", Ranges.closed(2, 2));
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            Duration l = DatetimeUtil.toDuration(assertTypedLiteral(values[0], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);
            Duration r = DatetimeUtil.toDuration(assertTypedLiteral(values[1], StardogValueFactory.XSD.DURATION_YEARMONTH), DatatypeConstants.DURATION_YEARMONTH);

            // Duration.add throws IllegalStateException when it cannot compute a sum, and the
            // catch below reports that as an evaluation error.
            Duration result = l.add(r);

            // The output datatype matches the input datatype, so the result can be passed straight
            // back into this function.
            return Values.literal(result.toString(), StardogValueFactory.XSD.DURATION_YEARMONTH);
        }
        catch (IllegalStateException e) {
            throw new FunctionEvaluationException(e);
        }
    }
}
