/*
 * Sums two xsd:dayTimeDuration literals. Each argument must be typed exactly as dayTimeDuration
 * and is parsed through DatetimeUtil; Duration.add combines them, and the lexical form of the sum
 * is returned with the dayTimeDuration datatype.
 */
package com.clarkparsia.stardog.plan.filter.functions.datetime;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class AddDayTimeDurations extends AbstractFunction {

    public AddDayTimeDurations() {
        super("addDayTimeDurations", 2);
    }

    @Override
    protected Value internalEvaluate(final Value... values) throws FunctionEvaluationException {
        try {
            Duration l = DatetimeUtil.toDuration(assertTypedLiteral(values[0], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);
            Duration r = DatetimeUtil.toDuration(assertTypedLiteral(values[1], XMLSchema.DAYTIMEDURATION), DatatypeConstants.DURATION_DAYTIME);

            // Duration.add throws IllegalStateException when it cannot compute a sum, and the
            // catch below turns that into an evaluation error.
            Duration result = l.add(r);

            // Duration.toString yields the lexical form, such as P1DT2H.
            return Values.literal(result.toString(), StardogValueFactory.XSD.DURATION_DAYTIME);
        }
        catch (IllegalStateException e) {
            throw new FunctionEvaluationException(e);
        }
    }
}
