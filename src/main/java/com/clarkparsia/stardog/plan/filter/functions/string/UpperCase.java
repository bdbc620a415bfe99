/*
 * Upper-cases the label of a string literal and rejects any other literal with a
 * FunctionEvaluationException.
 */
package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.plan.filter.functions.XPathFunctions;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Converts a string literal to upper case.</p>
 *
 */
public final class UpperCase extends AbstractFunction implements StringFunction {

    public UpperCase() {
        super(XPathFunctions.ontology().upper_case.stringValue(),
              1);
    }

    @Override public String toString() {
        return "UCASE";
    }

    @Override protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Literal aStr = assertLiteral(theArgs[0]);

        // assertLiteral only checks that the argument is a literal; this extra check is what
        // limits the function to string literals.
        if (!EvalUtil.isStringLiteral(aStr)) {
            throw new FunctionEvaluationException(this + " can only be performed on string literals");
        }

	    // String.toUpperCase() uses the default locale, so results for some characters can depend
	    // on JVM settings.
	    String aReturn = aStr.getLabel().toUpperCase();

        if (aStr.getLanguage() != null) {
            return Values.literal(aReturn, aStr.getLanguage());
        }
        else if (aStr.getDatatype() != null) {
            // A typed input comes back typed as xsd:string rather than with its own datatype,
            // unlike Substring and Translate.
            return Values.literal(aReturn, StardogValueFactory.XSD.STRING);
        }
        else {
            return Values.literal(aReturn);
        }
    }
}
