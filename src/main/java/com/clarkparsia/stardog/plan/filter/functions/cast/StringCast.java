/*
 * Implements the xsd:string cast for a single argument. Plain literals and literals of numeric,
 * boolean or dateTime type are copied label for label into new xsd:string literals. An xsd:string
 * literal is returned unchanged, and a URI becomes the literal of its toString form. A null
 * argument, a blank node or any other literal datatype ends in a FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

@Singleton
public class StringCast extends AbstractFunction {

    StringCast() {
        super(XMLSchema.STRING.stringValue(), 1);
    }

    @Override
    public String toString() {
        return "xsd:string";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];

        // This explicit check gives null its own message before the instanceof tests.
        if (aValue == null) {
            throw new FunctionEvaluationException("Cannot cast null to xsd:string");
        }

        Literal aRetVal = null;

        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();
            
            // Only the label and xsd:string are used to build the result, so any language tag on
            // the input is not carried into the output.
            if (EvalUtil.isPlainLiteral(aLiteral)) {
                aRetVal = StardogValueFactory.instance().createLiteral(aLiteral.getLabel(), XMLSchema.STRING);
            }
            else {
                if (aDT != null) {
                    if (aDT.equals(XMLSchema.STRING)) {
                        aRetVal = aLiteral;
                    }
                    else if (EvalUtil.isNumericDatatype(aDT)
                            || aDT.equals(XMLSchema.BOOLEAN)
                            || aDT.equals(XMLSchema.DATETIME)) {
                        // The lexical form is kept verbatim with no canonicalising, so
                        // "007"^^xsd:integer becomes "007"^^xsd:string.
                        aRetVal = StardogValueFactory.instance().createLiteral(aLiteral.getLabel(), XMLSchema.STRING);
                    }
                }
            }
        }
        else if (aValue instanceof URI) {
            // an IRI is cast to its string representation
            aRetVal = StardogValueFactory.instance().createLiteral(aValue.toString(), XMLSchema.STRING);
        }

        // A value that is neither a Literal nor a URI, such as a blank node, reaches this point
        // with aRetVal still null.
        if (aRetVal == null) {
            throw new FunctionEvaluationException("Invalid argument to xsd:string cast function: "
                            + aValue);
        }

        return aRetVal;
    }

}
