package com.clarkparsia.stardog.plan.filter.functions;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class FloatCast extends AbstractFunction {

    FloatCast() {
        super(XMLSchema.FLOAT, 1);
    }

    @Override
    public String toString() {
        return "xsd:float";
    }

    @Override
    protected Value internalEvaluate(List<? extends ValueProvider> theArgs) throws ValueProviderException {
        Value aValue = theArgs.get(0).get();

        Literal aRetVal = null;

        // Null and non-literal arguments skip every branch and end at the invalid-argument error.
        if (aValue instanceof Literal) {
            Literal aLiteral = (Literal) aValue;
            URI aDT = aLiteral.getDatatype();
            
            if (EvalUtil.isStringLiteral(aLiteral)) {
                if (EvalUtil.isValidFloat(aLiteral.getLabel())) {
                    aRetVal = StardogValueFactory.instance().createLiteral(EvalUtil.toFloat(aLiteral.getLabel()));
                }
            }
            else if (aDT != null) {
                if (aDT.equals(XMLSchema.FLOAT)) {
                    // An existing xsd:float literal is returned unchanged.
                    aRetVal = aLiteral;
                }
                else if (aDT.equals(XMLSchema.BOOLEAN)) {
                    // Booleans become 1.0 or 0.0 through the float overload rather than a lexical
                    // form.
                    aRetVal = aLiteral.booleanValue()
                                    ? StardogValueFactory.instance().createLiteral(1.0f)
                                    : StardogValueFactory.instance().createLiteral(0.0f);
                }
                else if (EvalUtil.isNumericDatatype(aDT)) {
                    // Other numeric types are narrowed to float first, so integer 7 becomes "7.0"
                    // and a double with more digits than a float holds is rounded.
                    aRetVal = StardogValueFactory.instance().createLiteral(String.valueOf(aLiteral.floatValue()), XMLSchema.FLOAT);
                }
            }
        }

        if (aRetVal == null) {
            throw new ValueProviderException("Invalid argument to xsd:float cast function: " + aValue);
        }

        return aRetVal;
    }

}
