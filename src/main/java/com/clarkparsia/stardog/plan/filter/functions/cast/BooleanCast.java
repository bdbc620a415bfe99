/*
 * Implements the xsd:boolean cast as a one-argument function. A string literal is parsed with
 * EvalUtil's boolean helpers. A literal already typed xsd:boolean is returned as is. A numeric
 * literal becomes true when it is nonzero and, for float and double, not NaN. Every other input,
 * such as a URI, another datatype, a label the validator rejects or null, ends in a
 * FunctionEvaluationException instead of a result.
 */
package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

@Singleton
public final class BooleanCast extends AbstractFunction {

    BooleanCast() {
        // Registered under the full xsd:boolean URI string, while toString returns the short
        // prefixed form.
        super(XMLSchema.BOOLEAN.stringValue(), 1);
    }

    @Override
    public String toString() {
        return "xsd:boolean";
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Value aValue = theArgs[0];

        if (aValue == null) {
            throw new FunctionEvaluationException("Cannot cast null to xsd:boolean");
        }

        // aRetVal stays null for every unsupported input, so each branch only assigns on success
        // and the single check at the end turns all failures into one error.
        Value aRetVal = null;

        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();
            
            // String literals are checked before the datatype, so they always go through label
            // parsing; a label that isValidBoolean rejects leaves aRetVal null and reaches the
            // final error.
            if (EvalUtil.isStringLiteral(aLiteral)) {
                if (EvalUtil.isValidBoolean(aLiteral.getLabel())) {
                    aRetVal = EvalUtil.toBoolean(aLiteral.getLabel()) ? EvalUtil.TRUE : EvalUtil.FALSE;
                }
            }
            else {
                if (aDT != null) {
                    if (aDT.equals(XMLSchema.BOOLEAN)) {
                        aRetVal = aLiteral;
                    }
                    else if (EvalUtil.isNumericDatatype(aDT)) {
                        // a numeric value casts to true when it is nonzero and not NaN
                        Boolean b = null;
                        // The numeric accessors parse the literal's label, so a malformed lexical
                        // form is caught here and rethrown as a FunctionEvaluationException.
                        try {
                            if (aDT.equals(XMLSchema.FLOAT)) {
                                float fVal = aLiteral.floatValue();
                                
                                // Examples: "0.0" gives false, "-2.5" gives true, and "NaN" gives
                                // false because NaN != 0 holds but isNaN rejects it.
                                b = (fVal != 0) && !Float.isNaN(fVal);
                            }
                            else if (aDT.equals(XMLSchema.DOUBLE)) {
                                double dVal = aLiteral.doubleValue();
                                
                                b = (dVal != 0) && !Double.isNaN(dVal);
                            }
                            else if (aDT.equals(XMLSchema.INTEGER)) {
                                // xsd:integer is read as a BigInteger and tested by signum, so a
                                // value such as 10^30 still gives true without overflow.
                                b = aLiteral.integerValue().signum() != 0;
                            }
                            else if (aDT.equals(XMLSchema.DECIMAL)) {
                                b = aLiteral.decimalValue().signum() != 0;
                            }
                            else if (EvalUtil.isIntegerDatatype(aDT)) {
                                b = aLiteral.longValue() != 0;
                            }
                        }
                        catch (NumberFormatException e) {
                            throw new FunctionEvaluationException("Invalid number value used in cast to xsd:boolean.", e);
                        }
                        
                        // b stays null for a numeric datatype that none of the branches above
                        // handle, which then falls through to the invalid-argument error.
                        if (b != null) {
                            aRetVal = b ? EvalUtil.TRUE : EvalUtil.FALSE;
                        }
                    }
                }
            }
        }

        if (aRetVal == null) {
            throw new FunctionEvaluationException("Invalid argument to xsd:boolean cast function: "
                            + aValue);
        }

        return aRetVal;
    }
}
