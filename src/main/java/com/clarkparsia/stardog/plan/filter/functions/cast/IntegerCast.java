/*
 * Casts one argument to xsd:integer. internalEvaluate parses string-like literals from their
 * label, then picks a branch by datatype: integer types keep their exact value, decimals are
 * truncated with BigDecimal, and other numeric types go through a double. Any argument that no
 * branch converts raises FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class IntegerCast extends AbstractFunction {

	IntegerCast() {
		super(XMLSchema.INTEGER.stringValue(), 1);
	}

    @Override
    public String toString() {
        return "xsd:integer";
    }

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
	    Value aValue = theArgs[0];

	    Literal aRetVal = null;

	    // Null and non-literal arguments skip every branch and end at the invalid-argument error.
	    if (aValue instanceof Literal) {
	    	Literal aLiteral = (Literal) aValue;
	        URI aDT = aLiteral.getDatatype();

	        if (EvalUtil.isStringLiteral(aLiteral)) {
	            if (EvalUtil.isValidInteger(aLiteral.getLabel())) {
	                // The label is rebuilt from the parsed value rather than copied, and the
	                // result on this branch is typed xsd:integer.
	                aRetVal = StardogValueFactory.instance().createLiteral(String.valueOf(EvalUtil.toInteger(aLiteral.getLabel())), XMLSchema.INTEGER);
	            }
	        }
	        else if (aDT != null) {
	            if (aDT.equals(XMLSchema.INTEGER)) {
	                // An existing xsd:integer literal is returned unchanged.
	                aRetVal = aLiteral;
	            }
	            else if (aDT.equals(XMLSchema.BOOLEAN)) {
	                // Booleans map to the fixed lexical forms "1" and "0".
	                aRetVal = aLiteral.booleanValue()
	                                ? StardogValueFactory.instance().createLiteral("1", XMLSchema.INTEGER)
	                                : StardogValueFactory.instance().createLiteral("0", XMLSchema.INTEGER);
	            }
	            else if (EvalUtil.isIntegerDatatype(aDT)) {
	                // Integer subtypes are tested before the decimal and generic numeric branches,
	                // so a large xsd:long keeps its exact value instead of passing through a
	                // double; xsd:long 42 comes out as xsd:integer 42.
	                aRetVal = StardogValueFactory.instance().createLiteral(String.valueOf(aLiteral.integerValue()), XMLSchema.INTEGER);
	            }
	            else if (aDT.equals(XMLSchema.DECIMAL)) {
	                // A decimal is truncated toward zero exactly, without passing through a double.
	                aRetVal = StardogValueFactory.instance().createLiteral(aLiteral.decimalValue().toBigInteger().toString(), XMLSchema.INTEGER);
	            }
                else if (EvalUtil.isNumericDatatype(aDT)) {
                    // The remaining numeric types are truncated toward zero: 2.7
                    // becomes 2 and -2.7 becomes -2.
                    double aDouble = aLiteral.doubleValue();
                    // NaN and the infinities have no integer value, and new BigDecimal(double)
                    // throws NumberFormatException for them, so they leave aRetVal null.
                    if (!Double.isNaN(aDouble) && !Double.isInfinite(aDouble)) {
                        // BigDecimal takes the exact binary value of the double, then toBigInteger
                        // drops the fraction; 1e20 yields "100000000000000000000" with no
                        // exponent.
                        aRetVal = StardogValueFactory.instance().createLiteral(new BigDecimal(aDouble).toBigInteger().toString(), XMLSchema.INTEGER);
                    }
                }
	        }
	    }

	    // Invalid labels, non-numeric datatypes, a missing datatype and NaN or infinite values all
	    // end here.
	    if (aRetVal == null) {
	        throw new FunctionEvaluationException("Invalid argument to xsd:integer cast function: " + aValue);
	    }

	    return aRetVal;
	}

}
