/*
 * Computes an XPath-style substring of a string literal from a 1-based, rounded start and an
 * optional length, and gives the result the input's language tag or datatype. The start is shifted
 * to 0-based and the end is clamped to the string length. NaN or inverted bounds give an empty
 * string.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Ranges;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Provides implementation of XPath-style substring</p>
 */
public final class Substring extends AbstractFunction implements StringFunction {

    public Substring() {
        // The closed range 2..3 makes the length argument optional; internalEvaluate reads
        // theArgs[2] only when three arguments arrive.
        super(XPathFunctions.ontology().substring.stringValue(),
              Ranges.closed(2, 3));
    }

    @Override public String toString() {
        return "SUBSTRING";
    }

    @Override protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Literal aStr = assertStringLiteral(theArgs[0]);

        String aVal = aStr.stringValue();

        try {
	        // Example: SUBSTRING("hello", 2, 3) gives aStart = round(1) = 1, aLength = 3 and aEnd
	        // = 4, and returns "ell".
	        double aStart = round(((Literal) theArgs[1]).doubleValue() - 1); //-1 for 0-indexing
	        double aLength = round((theArgs.length == 3) ? ((Literal) theArgs[2]).doubleValue() : aVal.length());

	        double aEnd = aStart + aLength;

	        if (!Double.isNaN(aEnd)) {
	            aEnd = aEnd > aVal.length()
	                   ? aVal.length()
	                   : aStart + aLength;
	        }

	        // A non-positive start is cut to 0 while the end keeps the shifted value, so
	        // SUBSTRING("hello", 0, 3) gives aStart = -1 and aEnd = 2, and returns "he".
	        String aReturn = aStr.getLabel().equals("") || Double.isNaN(aEnd) || aStart > aEnd || aEnd < 0
	               ? ""
	               : (aStart > 0) ? aVal.substring((int)aStart, (int)aEnd) : aVal.substring(0, (int)aEnd);

	        if (aStr.getLanguage() != null) {
	            return Values.literal(aReturn, aStr.getLanguage());
	        }
	        else if (aStr.getDatatype() != null) {
	            return Values.literal(aReturn, aStr.getDatatype());
	        }
	        else {
	            return Values.literal(aReturn);
	        }
        }
        catch (Exception e) {
            // Any runtime failure, such as a start or length argument that fails the Literal cast,
            // surfaces as a FunctionEvaluationException.
            throw new FunctionEvaluationException(e);
        }
    }

    /**
     * NaN and infinities pass through unrounded; Double.equals compares bit patterns, so NaN
     * matches NaN here, though == would not.
     */
    private double round(Double theArg) {
        return theArg.equals(Double.NaN) || theArg.isInfinite() ? theArg : Math.round(theArg);
    }
}
