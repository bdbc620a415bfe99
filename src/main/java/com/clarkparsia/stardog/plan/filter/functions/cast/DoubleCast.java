/*
 * Casts one argument to xsd:double during filter evaluation. internalEvaluate parses string-like
 * literals from their label first, then chooses a branch by datatype for typed literals. Anything
 * it cannot convert raises FunctionEvaluationException. Each call reads only its argument and the
 * shared value factory, so calls do not affect each other.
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

public class DoubleCast extends AbstractFunction {

	/**
	 * Hands the superclass the xsd:double IRI and the count 1, which matches the single argument
	 * read as theArgs[0].
	 */
	DoubleCast() {
		super(XMLSchema.DOUBLE.stringValue(), 1);
	}

    @Override
    public String toString() {
        return "xsd:double";
    }

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
	    Value aValue = theArgs[0];

	    Literal aRetVal = null;

	    // Null and non-literal arguments skip every branch and end at the invalid-argument error.
	    if (aValue instanceof Literal) {
	    	Literal aLiteral = (Literal) aValue;
	        URI aDT = aLiteral.getDatatype();

	        // The string test runs before any datatype branch, so a string-like literal's datatype
	        // is never consulted; a label that fails isValidDouble leaves aRetVal null.
	        if (EvalUtil.isStringLiteral(aLiteral)) {
	            if (EvalUtil.isValidDouble(aLiteral.getLabel())) {
	                aRetVal = StardogValueFactory.instance().createLiteral(EvalUtil.toDouble(aLiteral.getLabel()));
	            }
	        }
	        else if (aDT != null) {
	            if (aDT.equals(XMLSchema.DOUBLE)) {
	                // An existing xsd:double literal is returned unchanged.
	                aRetVal = aLiteral;
	            }
	            else if (aDT.equals(XMLSchema.BOOLEAN)) {
	                // Booleans become 1.0 or 0.0 through the double overload rather than a lexical
	                // form.
	                aRetVal = aLiteral.booleanValue()
	                                ? StardogValueFactory.instance().createLiteral(1.0d)
	                                : StardogValueFactory.instance().createLiteral(0.0d);
	            }
	            else if (EvalUtil.isNumericDatatype(aDT)) {
	                // Other numeric types, xsd:float included, go through doubleValue, so integer
	                // 3 becomes "3.0".
	                aRetVal = StardogValueFactory.instance().createLiteral(String.valueOf(aLiteral.doubleValue()), XMLSchema.DOUBLE);
	            }
	        }
	    }

	    // Invalid labels, a missing datatype and non-numeric types such as xsd:dateTime all reach
	    // this point with aRetVal still null.
	    if (aRetVal == null) {
	        throw new FunctionEvaluationException("Invalid argument to xsd:double cast function: " + aValue);
	    }

	    return aRetVal;
	}

}
