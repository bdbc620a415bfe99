/*
 * Implements the xsd:decimal cast for a single argument. A valid string label goes through
 * EvalUtil.toDecimal and is written back with toString. A decimal literal is returned as is, and a
 * boolean maps to "1.0" or "0.0". Other numeric types are rewritten either from their integer
 * value or from their double value. Null, URIs and any other datatype end in a
 * FunctionEvaluationException.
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

public class DecimalCast extends AbstractFunction {

    DecimalCast() {
        super(XMLSchema.DECIMAL.stringValue(), 1);
    }

    @Override
    public String toString() {
        return "xsd:decimal";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];

        Literal aRetVal = null;

        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();

            if (EvalUtil.isStringLiteral(aLiteral)) {
                if (EvalUtil.isValidDecimal(aLiteral.getLabel())) {
                    // The stored label is the toString rendering of the converted value, not the
                    // original text of the string literal.
                    aRetVal = StardogValueFactory.instance().createLiteral(EvalUtil.toDecimal(aLiteral.getLabel()).toString(), XMLSchema.DECIMAL);
                }
            }
            else if (aDT != null) {
                if (aDT.equals(XMLSchema.DECIMAL)) {
                    aRetVal = aLiteral;
                }
                else if (aDT.equals(XMLSchema.BOOLEAN)) {
                    // The boolean is read through booleanValue, and the branch picks a fixed
                    // lexical form: true becomes "1.0"^^xsd:decimal.
                    aRetVal = aLiteral.booleanValue()
                                    ? StardogValueFactory.instance().createLiteral("1.0", XMLSchema.DECIMAL)
                                    : StardogValueFactory.instance().createLiteral("0.0", XMLSchema.DECIMAL);
                }
                else if (EvalUtil.isNumericDatatype(aDT)) {
                    // Integer types keep their exact value, so integer 5 becomes "5.0"; every
                    // other numeric type passes through a double.
                    aRetVal = EvalUtil.isIntegerDatatype(aDT)
                              ? StardogValueFactory.instance().createLiteral(aLiteral.integerValue().toString() + ".0", XMLSchema.DECIMAL)
                              : StardogValueFactory.instance().createLiteral(String.valueOf(aLiteral.doubleValue()), XMLSchema.DECIMAL);
                }
            }
        }

        // A null argument, a URI, a string the validator rejects and a datatype such as
        // xsd:dateTime all leave aRetVal null and are reported here.
        if (aRetVal == null) {
            throw new FunctionEvaluationException("Invalid argument to xsd:decimal cast function: " + aValue);
        }

        return aRetVal;
    }

}
