/*
 * Implements the xsd:dateTime cast for a single argument. A string literal whose label passes
 * EvalUtil's dateTime check is converted with EvalUtil.toDateTime and wrapped as a new
 * xsd:dateTime literal, and a literal already typed xsd:dateTime is returned unchanged. Any other
 * value, including null and numeric or boolean literals, ends in a FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class DateTimeCast extends AbstractFunction {

    public DateTimeCast() {
        super(XMLSchema.DATETIME.stringValue(), 1);
    }

    @Override
    public String toString() {
        return "xsd:dateTime";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];

        Literal aRetVal = null;

        // A null argument fails this instanceof test, so it needs no separate check and reaches
        // the final error with "null" in the message.
        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                if (EvalUtil.isValidDateTime(aLiteral.getLabel())) {
                    aRetVal = StardogValueFactory.instance().createLiteral(EvalUtil.toDateTime(aLiteral.getLabel()), XMLSchema.DATETIME);
                }
            }
            else if (aDT != null && aDT.equals(XMLSchema.DATETIME)) {
                aRetVal = aLiteral;
            }
        }

        if (aRetVal == null) {
            throw new FunctionEvaluationException("Invalid argument to xsd:dateTime cast function: " + aValue);
        }

        return aRetVal;
    }

}
