/*
 * Implements the xsd:float cast for a single argument. A valid string label goes through
 * EvalUtil.toFloat into a float literal, a float literal is returned as is, and a boolean maps to
 * 1.0f or 0.0f. Any other numeric type is read with floatValue and rewritten as an xsd:float
 * literal from that float's string form. Null, URIs and other datatypes end in a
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

public class FloatCast extends AbstractFunction {

    FloatCast() {
        super(XMLSchema.FLOAT.stringValue(), 1);
    }

    @Override
    public String toString() {
        return "xsd:float";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];

        Literal aRetVal = null;

        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();
            
            if (EvalUtil.isStringLiteral(aLiteral)) {
                if (EvalUtil.isValidFloat(aLiteral.getLabel())) {
                    // Uses the factory's float overload, so the datatype comes from the factory
                    // rather than being named here as in the numeric branch below.
                    aRetVal = StardogValueFactory.instance().createLiteral(EvalUtil.toFloat(aLiteral.getLabel()));
                }
            }
            else if (aDT != null) {
                if (aDT.equals(XMLSchema.FLOAT)) {
                    aRetVal = aLiteral;
                }
                else if (aDT.equals(XMLSchema.BOOLEAN)) {
                    aRetVal = aLiteral.booleanValue()
                                    ? StardogValueFactory.instance().createLiteral(1.0f)
                                    : StardogValueFactory.instance().createLiteral(0.0f);
                }
                else if (EvalUtil.isNumericDatatype(aDT)) {
                    // Example: "7"^^xsd:integer is read as 7.0f, and String.valueOf gives the
                    // label "7.0" typed xsd:float.
                    aRetVal = StardogValueFactory.instance().createLiteral(String.valueOf(aLiteral.floatValue()), XMLSchema.FLOAT);
                }
            }
        }

        // Every input that matched no branch ends here, including null, which fails the instanceof
        // test above.
        if (aRetVal == null) {
            throw new FunctionEvaluationException("Invalid argument to xsd:float cast function: " + aValue);
        }

        return aRetVal;
    }

}
